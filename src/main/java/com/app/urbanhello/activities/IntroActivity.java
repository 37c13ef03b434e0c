/*
 * Onboarding screen for users with no stored token. It shows eight IntroSlideFragment pages in a
 * ViewPager with a circle indicator. A login button opens AuthenticationActivity, and a done
 * button, shown only on the last page, opens the shop link. onCreate first finishes a duplicate
 * launcher instance, then sends users with a non-empty token straight to MainActivity. The slide
 * list is filled after setAdapter; this works because the pager only asks the adapter for pages at
 * layout time.
 */
package com.app.urbanhello.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.urbanhello.R;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.animation.Animation;
import com.app.urbanhello.fragments.IntroSlideFragment;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.utils.AutoResizeTextView;
import com.app.urbanhello.utils.HelperMethods;
import com.app.urbanhello.utils.MessageLog;
import com.app.urbanhello.utils.MyTextView;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity extends FragmentActivity {

    private final String TAG = IntroActivity.class.getSimpleName();
    private MessageLog messageLog;
    @BindView(R.id.pager)
    ViewPager mPager;
    // mPagerAdapter is responsible for providing the fragments making up each page.
    // It is a bridge between the pager widget and the individual page fragments.
    private PagerAdapter mPagerAdapter;
    @BindView(R.id.ci_indicator)
    CircleIndicator ciIndicator;
    @BindView(R.id.btn_login)
    MyTextView btnLogin;
    /**
     * Index in this list equals page position; entries are appended in onCreate in display order.
     */
    List<IntroSlideFragment> mIntroSlideFragmentList;
    /**
     * Must equal the number of slides added in onCreate (8), since getCount returns it and getItem
     * indexes the list directly.
     */
    private int NUM_PAGES = 8;
    @BindView(R.id.btn_done)
    AutoResizeTextView btnDone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher MAIN intent on an activity that is not the task root means the app is already
        // running; finishing here returns the user to the existing task instead of stacking a
        // second intro.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_intro);
        ButterKnife.bind(this);

        SessionManager sessionManager = SessionManager.getInstance();
        messageLog = new MessageLog(TAG);
        messageLog.error("IntroActivity");
        messageLog.error("token returned : " + HelperMethods.getToken(this));
        // A saved, non-empty token counts as logged in: the current Parse user is handed to
        // SessionManager before MainActivity starts.
        if(HelperMethods.getToken(this)!=null&&!HelperMethods.getToken(this).equals("")){
            sessionManager.setCurrentUser(ParseUser.getCurrentUser());
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        ciIndicator.setViewPager(mPager);
        mIntroSlideFragmentList = new ArrayList<>();


        // Status and navigation bar colors need API 21; the navigation bar uses the main color
        // passed through HelperMethods.manipulateColor with factor 0.7.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main_color));
            getWindow().setNavigationBarColor(HelperMethods.manipulateColor(ContextCompat.getColor(this, R.color.main_color), 0.7f));
        }

        // The order of these adds is the page order, so the welcome slide is page 0 and the shop
        // slide is page 7.
        mIntroSlideFragmentList.add(IntroSlideFragment.newInstance(getString(R.string.remi), getString(R.string.intro_welcome_desc), R.drawable.ic_remi_custom_3, 317));
        mIntroSlideFragmentList.add(IntroSlideFragment.newInstance(getString(R.string.intro_baby_monitor_title), getString(R.string.intro_baby_monitor_desc), R.drawable.picto_babymonitor_actif_x1000, R.color.material_color_blue_200));
        mIntroSlideFragmentList.add(IntroSlideFragment.newInstance(getString(R.string.intro_sleep_trainer_title), getString(R.string.intro_sleep_trainer_desc), R.drawable.picto_sleeptrain_actif_x1000, R.color.material_color_blue_200));
        mIntroSlideFragmentList.add(IntroSlideFragment.newInstance(getString(R.string.intro_sleep_tracker_title), getString(R.string.intro_sleep_tracker_desc), R.drawable.picto_tracker_actif_x250, R.color.material_color_blue_200));
        mIntroSlideFragmentList.add(IntroSlideFragment.newInstance(getString(R.string.intro_play_music_title), getString(R.string.intro_play_music_desc), R.drawable.picto_musique_actif_x1000, R.color.material_color_blue_200));
        mIntroSlideFragmentList.add(IntroSlideFragment.newInstance(getString(R.string.intro_nightlight_title), getString(R.string.intro_nightlight_desc), R.drawable.picto_nightlight_actif_x1000, R.color.material_color_blue_200));
        mIntroSlideFragmentList.add(IntroSlideFragment.newInstance(getString(R.string.intro_alarm_title), getString(R.string.intro_alarm_desc), R.drawable.picto_alarmclock_actif_x1000, R.color.material_color_blue_200));
        mIntroSlideFragmentList.add(IntroSlideFragment.newInstance(getString(R.string.intro_get_remi_title), getString(R.string.intro_get_remi_desc), R.drawable.picto_remi_actif_x1000, R.color.material_color_blue_200));

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                messageLog.error("onPageScrolled : " + position);
                // With 8 pages, reaching position 7 fades the done button in and makes it
                // clickable.
                if (position == NUM_PAGES - 1) {
                    btnDone.startAnimation(Animation.fadeIn(500, true));
                    btnDone.setVisibility(View.VISIBLE);
                    btnDone.setClickable(true);
                } else if (position == NUM_PAGES - 2 && btnDone.getVisibility()==View.VISIBLE) {
                    messageLog.error("opzekpozekfpozek");
                    btnDone.startAnimation(Animation.fadeOut(500, true));
                    btnDone.setVisibility(View.INVISIBLE);
                    btnDone.setClickable(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity from the first slide; on any later slide it steps back
        // exactly one page.
        if (mPager.getCurrentItem() == 0) {
            // On the first step the Back button is ignored.
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * One handler serves both buttons, and it dispatches on the clicked view's id.
     */
    @OnClick({R.id.btn_login, R.id.btn_done})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                // The intro stays on the back stack, so returning from authentication shows it
                // again.
                Intent intent = new Intent(IntroActivity.this, AuthenticationActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_done:
                // The shop URL comes from a string resource and opens in whatever app handles
                // ACTION_VIEW for it.
                Intent intentShowRemiShop = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_urban_hello_shop)));
                startActivity(intentShowRemiShop);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns the prebuilt fragments instead of creating new ones; FragmentStatePagerAdapter may
     * save and drop the state of off-screen pages and ask for them again later.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {

            // Positions run from 0 to NUM_PAGES - 1 and map directly onto the list.
            return mIntroSlideFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
