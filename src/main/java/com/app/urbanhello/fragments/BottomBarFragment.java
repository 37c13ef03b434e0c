/*
 * Drives a five-tab bottom bar. A tap on one of the five layouts posts an EventBottomBar with an
 * index from 0 to 4 and a name on the default EventBus, swaps that tab's icon to its selected
 * drawable and plays a bounce. The selected tab is stored as an icon view id through
 * mSessionManager. Each select method first calls update(), which reads that stored id to give the
 * previous tab back its plain icon, and only then stores the new id. setSelectedFragment reaches
 * the same select methods by index without posting any event, and a Handler locks taps for 300 ms
 * after each one.
 */
package com.app.urbanhello.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.app.remiandroidappv2.events.EventBottomBar;
import com.app.urbanhello.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.greenrobot.eventbus.EventBus;

public class BottomBarFragment extends RFragment {
    private static final String TAG = "BottomBarFragment";

    @BindView(R.id.ly_babyphone)
    LinearLayout lyBabyphone;
    @BindView(R.id.ly_track)
    LinearLayout lyTrack;
    @BindView(R.id.ly_home)
    LinearLayout lyHome;
    @BindView(R.id.ly_alarm)
    LinearLayout lyAlarm;
    @BindView(R.id.ly_music)
    LinearLayout lyMusic;
    @BindView(R.id.btn_babyphone)
    ImageView btnBabyphone;
    @BindView(R.id.btn_track)
    ImageView btnTrack;
    @BindView(R.id.btn_home)
    ImageView btnHome;
    @BindView(R.id.btn_alarm)
    ImageView btnAlarm;
    @BindView(R.id.btn_music)
    ImageView btnMusic;

    private Unbinder unbind;
    private Handler handler;
    /**
     * Gate for onViewClicked. It is set false after every accepted tap and set back to true by a
     * Runnable posted 300 ms later.
     */
    private boolean isClickable;

    // Animation Vars
    private int TIMER = 500;
    /**
     * Every icon bounce, whether the tab is being selected or deselected, uses this technique with
     * TIMER, which is 500 ms.
     */
    private Techniques technique = Techniques.BounceIn;


    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bottom_bar, container, false);
        // Views must be bound before setHomeBtnSelected touches btnHome. The Unbinder is kept so
        // onDestroyView can release the bindings.
        unbind = ButterKnife.bind(this, view);
        Log.e(TAG, "onCreateView");
        // on initialise le handler
        handler = new Handler();
        // The Handler is created on the thread running onCreateView, so the re-enable Runnable
        // later runs on that same thread.
        isClickable = true;
        // Each new view starts with Home selected. update() first resets whichever id was stored
        // before, so that icon goes back to plain on the fresh views.
        setHomeBtnSelected();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @OnClick({
            R.id.ly_babyphone,
            R.id.ly_track,
            R.id.ly_home,
            R.id.ly_alarm,
            R.id.ly_music})
    public void onViewClicked(View view) {
        // Taps that arrive during the 300 ms lock are dropped entirely: no event is posted and no
        // icon changes.
        if (!isClickable) return;

        // The indices match setSelectedFragment: babyphone 0, tracker 1, home 2, alarm 3, music 4.
        // Babyphone updates its icon before posting, while the other four tabs post first and then
        // update.
        switch (view.getId()) {
            case R.id.ly_alarm:
                EventBus.getDefault().post(new EventBottomBar(3, "alarm"));
                setEventBtnSelected();
                YoYo.with(technique).duration(TIMER).playOn(btnAlarm);
                break;
            case R.id.ly_babyphone:
                setBabyphoneBtnSelected();
                EventBus.getDefault().post(new EventBottomBar(0, "babyphone"));
                YoYo.with(technique).duration(TIMER).playOn(btnBabyphone);
                break;
            case R.id.ly_home:
                EventBus.getDefault().post(new EventBottomBar(2, "home"));
                setHomeBtnSelected();
                YoYo.with(technique).duration(TIMER).playOn(btnHome);
                break;
            case R.id.ly_music:
                EventBus.getDefault().post(new EventBottomBar(4, "music"));
                setMusicPlayerBtnSelected();
                YoYo.with(technique).duration(TIMER).playOn(btnMusic);
                break;
            case R.id.ly_track:
                EventBus.getDefault().post(new EventBottomBar(1, "tracker"));
                setTrackBtnSelected();
                YoYo.with(technique).duration(TIMER).playOn(btnTrack);
                break;
        }
        // The lock is set even when the id matched no case. It lasts 300 ms, so it ends before the
        // 500 ms bounce finishes.
        isClickable = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isClickable = true;
            }
        }, 300);
    }

    /**
     * Order matters in each select method. update() must read the old id before setCurrentFragment
     * overwrites it. For example, with btn_home stored, selecting track resets home to ic_home,
     * stores btn_track and shows ic_track_selected. Swapping the two calls would reset the new tab
     * and leave home highlighted.
     */
    public void setBabyphoneBtnSelected() {
        update();
        mSessionManager.setCurrentFragment(R.id.btn_babyphone);
        btnBabyphone.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_babyphone_selected));
        YoYo.with(technique).duration(TIMER).playOn(btnBabyphone);
    }

    public void setTrackBtnSelected() {
        update();
        mSessionManager.setCurrentFragment(R.id.btn_track);
        btnTrack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_track_selected));
        YoYo.with(technique).duration(TIMER).playOn(btnTrack);
    }

    public void setHomeBtnSelected() {
        update();
        mSessionManager.setCurrentFragment(R.id.btn_home);
        btnHome.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_home_selected));
        YoYo.with(technique).duration(TIMER).playOn(btnHome);
    }

    public void setEventBtnSelected() {
        update();
        mSessionManager.setCurrentFragment(R.id.btn_alarm);
        btnAlarm.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_alarm_selected));
        YoYo.with(technique).duration(TIMER).playOn(btnAlarm);
    }

    public void setMusicPlayerBtnSelected() {
        update();
        mSessionManager.setCurrentFragment(R.id.btn_music);
        btnMusic.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_music_selected));
        YoYo.with(technique).duration(TIMER).playOn(btnMusic);
    }

    /**
     * Only the stored tab is reset. If the stored value matches none of the five ids, no icon
     * changes. Re-selecting the current tab resets it here and then selects it again, so it
     * bounces twice.
     */
    private void update() {
        switch (mSessionManager.getCurrentFragment()) {
            case R.id.btn_alarm:
                btnAlarm.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_alarm));
                YoYo.with(technique).duration(TIMER).playOn(btnAlarm);
                break;
            case R.id.btn_babyphone:
                btnBabyphone.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_babyphone));
                YoYo.with(technique).duration(TIMER).playOn(btnBabyphone);
                break;
            case R.id.btn_home:
                btnHome.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_home));
                YoYo.with(technique).duration(TIMER).playOn(btnHome);
                break;
            case R.id.btn_music:
                btnMusic.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_music));
                YoYo.with(technique).duration(TIMER).playOn(btnMusic);
                break;
            case R.id.btn_track:
                btnTrack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_track));
                YoYo.with(technique).duration(TIMER).playOn(btnTrack);
                break;
        }
    }

    /**
     * Accepts the same 0 to 4 indices that onViewClicked posts. Any other value changes nothing,
     * and no EventBus event is sent from this path.
     */
    public void setSelectedFragment(int position) {
        switch (position) {
            case 0:
                setBabyphoneBtnSelected();
                break;
            case 1:
                setTrackBtnSelected();
                break;
            case 2:
                setHomeBtnSelected();
                break;
            case 3:
                setEventBtnSelected();
                break;
            case 4:
                setMusicPlayerBtnSelected();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this call the view fields are null, so the select methods must not run again until
        // onCreateView binds new views.
        unbind.unbind();
        handler = null;
    }
}
