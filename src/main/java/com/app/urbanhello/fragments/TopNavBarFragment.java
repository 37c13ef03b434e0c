/*
 * Shows the session's Remi list as a horizontal carousel at the top of the screen. onCreateView
 * inflates and binds the RecyclerView, and onStart then builds the adapter once and fills it from
 * SessionManager's Remi list. Tapping an item records the old and new background colors in the
 * session, redraws the carousel, notifies the registered RemiPickerListener and posts a RemiEvent
 * on the default EventBus. onDestroyView drops the adapter and view, so the next onStart rebuilds
 * them against the new RecyclerView, and updateAdapter and updateItem do nothing until then.
 */
package com.app.urbanhello.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.urbanhello.R;
import com.app.urbanhello.adapters.RemiPickerItem;
import com.app.urbanhello.events.RemiEvent;
import com.app.urbanhello.managers.ParseSDKManager;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Remi;
import com.app.urbanhello.services.RemiPickerListener;
import com.app.urbanhello.utils.HelperMethods;
import com.app.urbanhello.utils.MessageLog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TopNavBarFragment extends Fragment {
    private static final String TAG = "TopNavBarFragment";
    @BindView(R.id.rv_remi_carousel)
    RecyclerView rvRemiPicker;
    SessionManager mSessionManager;
    ParseSDKManager mParseManager;
    private MessageLog messageLog;
    /**
     * Null until initRemiPicker runs and again after onDestroyView. This null check is what
     * decides whether the carousel gets rebuilt.
     */
    private FastItemAdapter<RemiPickerItem> remiPickerAdapter;
    /**
     * May be null. Taps still post the EventBus event without it and just log that it is missing.
     */
    RemiPickerListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.navbar_top, container, false);
        ButterKnife.bind(this, mView);

        messageLog = new MessageLog(TAG);
        mSessionManager = SessionManager.getInstance();
        mParseManager = ParseSDKManager.getInstance(getContext());
        messageLog.error("onCreateView Top Bar");

        //updates remi if it exists in list
        if (remiPickerAdapter != null) {
            List<RemiPickerItem> remiList = remiPickerAdapter.getAdapterItems();

            for (int i = 0; i < remiList.size(); i++) {
                // Matches items by object id against the session's current Remi, which must be
                // non-null here. The matched item is given the current Remi object and redrawn.
                if (remiList.get(i).getRemi().getObjectId().equals(mSessionManager.getCurrentRemiUser().getObjectId())) {
                    remiList.get(i).setRemi(mSessionManager.getCurrentRemiUser());
                    final int finalI = i;
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                remiPickerAdapter.notifyAdapterItemChanged(finalI);
                            }
                        });
                }
            }

        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        messageLog.error("onStart");
        // Called on every start, but the adapter is only built when none is held.
        initRemiPicker();
    }

    public void setOnRemiPickerListener(RemiPickerListener listener) {
        this.listener = listener;
    }

    private void initRemiPicker() {
        if (remiPickerAdapter == null) {

            remiPickerAdapter = new FastItemAdapter<>();
            LinearLayoutManager carouselLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvRemiPicker.setLayoutManager(carouselLayout);
            rvRemiPicker.setNestedScrollingEnabled(false);
            rvRemiPicker.setAdapter(remiPickerAdapter);

            // handle click event;

            remiPickerAdapter.withOnClickListener(new OnClickListener<RemiPickerItem>() {
                @Override
                public boolean onClick(View v, IAdapter<RemiPickerItem> adapter, RemiPickerItem item, int position) {
                    // While a switch is under way, taps are consumed and have no effect.
                    if (mSessionManager.isSwitching) {
                        return true;
                    }
                    // Saves the color of the Remi being left before the new color is set. Without
                    // an activity and without a stored color, the old color is left unchanged.
                    if (mSessionManager.getCurrentRemiUser() != null && mSessionManager.getCurrentRemiUser().getBackgroundColor() != null) {
                        mSessionManager.setOldBackgroundColor(Color.parseColor(HelperMethods.RGBtoHex(mSessionManager.getCurrentRemiUser().getBackgroundColor())));
                    } else {
                        if (getActivity() != null) {
                            mSessionManager.setOldBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_blue_pairing));
                        }
                    }


                    // The new background color is set even when the tapped Remi is already the
                    // current one, because the check for that comes afterwards.
                    if (item.getRemi().getBackgroundColor() != null) {
                        mSessionManager.setBackgroundColor(Color.parseColor(HelperMethods.RGBtoHex(item.getRemi().getBackgroundColor())));
                    } else if (getActivity() != null) {
                        mSessionManager.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_blue_pairing));
                    }

                    // Tapping the current Remi stops here, with the colors updated but no listener
                    // call or event.
                    if (mSessionManager.getCurrentRemiUser() != null && item.getRemi() != null && mSessionManager.getCurrentRemiUser().getObjectId().equals(item.getRemi().getObjectId()) == true) {
                        return false;
                    }

                    YoYo.with(Techniques.Wave).playOn(v);
                    // If the current Remi is not found in the session list, the tap ends after the
                    // wave animation with no selection.
                    if (HelperMethods.getPosRemiList(mSessionManager.getCurrentRemiUser()) < 0){
                        return false;
                    }

                    RemiPickerItem pickerItem = remiPickerAdapter.getAdapterItem(HelperMethods.getPosRemiList(mSessionManager.getCurrentRemiUser()));

                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                remiPickerAdapter.notifyDataSetChanged();
                            }
                        });

                    RemiEvent event = new RemiEvent();

                    // The listener is told first and the EventBus event is posted afterwards, and
                    // both carry the tapped Remi.
                    if (listener != null) {
                        listener.onRemiSelected(item.getRemi());
                    } else {
                        messageLog.error("listener==null");
                    }
                    event.setRemi(item.getRemi());
                    event.setState(4);
                    EventBus.getDefault().post(event);

                    return true;
                }
            });

            updateAdapter();
        }
    }

    /**
     * Rebuilds the whole list: it clears the adapter and adds one item per Remi in the session
     * list. A null or empty list leaves the carousel empty.
     */
    public void updateAdapter() {
        messageLog.error("updateAdapter");
        if (remiPickerAdapter == null) {
            return;
        }

        remiPickerAdapter.clear();
        if (mSessionManager.getRemiList() != null && mSessionManager.getRemiList().size() > 0) {
            for (Remi remi : mSessionManager.getRemiList()) {
                remiPickerAdapter.add(new RemiPickerItem(remi, getActivity()));
            }
        }

    }

    /**
     * Finds the first item whose object id equals remId and puts the session's current Remi (which
     * must be non-null) into it. It then scrolls to that item and redraws, and stops after the
     * first match.
     */
    public void updateItem(String remId) {

        if (remiPickerAdapter == null)
            return;
        List<RemiPickerItem> mList = remiPickerAdapter.getAdapterItems();

        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getRemi().getObjectId().equals(remId)) {
                messageLog.error("updateItem : " + mSessionManager.getCurrentRemiUser().getName());
                mList.get(i).setRemi(mSessionManager.getCurrentRemiUser());


                rvRemiPicker.scrollToPosition(i);
                if (getActivity() != null && isAdded())
                    getActivity().runOnUiThread(() -> remiPickerAdapter.notifyDataSetChanged());
                break;
            }
        }

    }

    /**
     * Clears and releases the adapter and the RecyclerView reference, so the next onStart builds a
     * fresh adapter for the new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mParseManager = null;
        listener = null;
        if (remiPickerAdapter != null) {
            remiPickerAdapter.clear();
        }
        remiPickerAdapter = null;
        rvRemiPicker = null;
    }
}
