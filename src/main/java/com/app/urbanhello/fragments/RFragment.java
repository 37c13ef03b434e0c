/*
 * Base fragment that gives its subclasses shared helpers: one tracked MaterialDialog slot, loading
 * dialogs tied to a MyCountDownTimer, and background colors worked out from the session's current
 * Remi. onCreate fills in messageLog, mSessionManager and mParseManager, and the other helpers use
 * them, so they should only be called after onCreate. Every dialog method reads or replaces the
 * same materialDialog field. Showing a new dialog closes the one before it, and dismissing always
 * sets the slot back to null.
 */
package com.app.urbanhello.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.R;
import com.app.urbanhello.managers.ParseSDKManager;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.utils.HelperMethods;
import com.app.urbanhello.utils.MessageLog;
import com.app.urbanhello.utils.MyCountDownTimer;

public class RFragment extends Fragment {

    public static final String TAG = "RFragment";
    public ParseSDKManager mParseManager;
    /**
     * This field is static, so every RFragment instance shares it, and each onCreate sets it again
     * to the same singleton.
     */
    public static SessionManager mSessionManager;
    /**
     * The one dialog this fragment tracks. It is overwritten by showOfflineREMIDialog and
     * showSimpleDialog and set to null by both dismiss methods.
     */
    public MaterialDialog materialDialog;
    protected MyCountDownTimer mCountDownTimer;
    public MessageLog messageLog;
    /**
     * Starts as a color resource id, but setColor later stores a resolved color int here.
     */
    private int mOldColor = R.color.material_blue_pairing;
    private int currentFragment;
    private View mLoadingContainer;
    private Handler handler;

    public RFragment() {
        // Empty constructor is required for Fragment subclasses

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageLog = new MessageLog(TAG);
        mSessionManager = SessionManager.getInstance();
        mParseManager = ParseSDKManager.getInstance(getActivity());
        messageLog.error("onCreate RFRAGMENT");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shows the offline dialog and stores it in materialDialog, so dismissDialog can close it
     * later.
     */
    public void showOfflineREMIDialog(final Activity activity) {
        materialDialog = new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.wifi_off_title))
                .content(getString(R.string.offline_due_to_event))
                .positiveText(getString(R.string.action_close))
                .show();
    }


    /**
     * Works out the session background color from the current Remi. If there is no current Remi,
     * or it has no stored color, the color falls back to material_blue_pairing. Otherwise the
     * stored value goes through RGBtoHex and then Color.parseColor.
     */
    protected void updateBackgroundColor() {

        if (mSessionManager.getCurrentRemiUser() == null) {
            mSessionManager.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_blue_pairing));

        } else {
            if (mSessionManager.getCurrentRemiUser().getBackgroundColor() != null) {
                mSessionManager.setBackgroundColor(Color.parseColor(HelperMethods.RGBtoHex(mSessionManager.getCurrentRemiUser().getBackgroundColor())));
            } else {
                mSessionManager.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.material_blue_pairing));
            }
        }
        messageLog.error("updateBackgroundColor : " + mSessionManager.getBackgroundColor());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Shows an indeterminate "wait" dialog with no Cancel button and starts the countdown timer.
     * stopLoadingDialog or dismissSimpleDialog close it and stop the timer.
     */
    public void startLoadingDialog(int countDownTime, String message) {
        showSimpleDialog(getString(R.string.dialog_wait), message, true, false);
        startCountDownTimer(countDownTime);
    }

    public void startLoadingDialog(int countDownTime, String message,boolean cancelable) {
        showSimpleDialog(getString(R.string.dialog_wait), message, true, cancelable);
        startCountDownTimer(countDownTime);
    }

    /**
     * Pass timeout=true when the countdown ran out, so the user also sees the retry toast.
     */
    protected void stopLoadingDialog(boolean timeout) {
        dismissSimpleDialog();

        if (timeout) {
            Toast.makeText(getActivity(), getString(R.string.error_occured_retry), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Paints the view with the current Remi's color, or with remi_color_default when the view is
     * null or the Remi or its color is missing. It does nothing at all without an activity window.
     */
    public void setColor(View currentView) {
        if(getActivity() == null || getActivity().getWindow() == null)
            return;
        if (currentView == null || mSessionManager.getCurrentRemiUser() == null || mSessionManager.getCurrentRemiUser().getBackgroundColor() == null) {
            if (currentView != null) {
                currentView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.remi_color_default));
                mSessionManager.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.remi_color_default));
            }
        } else {
            currentView.setBackgroundColor(Color.parseColor(HelperMethods.RGBtoHex(mSessionManager.getCurrentRemiUser().getBackgroundColor())));
            mSessionManager.setBackgroundColor(Color.parseColor(HelperMethods.RGBtoHex(mSessionManager.getCurrentRemiUser().getBackgroundColor())));
        }

        // This runs after the view is painted and overwrites the session color. For example, a
        // Remi with no color gets its view painted remi_color_default, but the session color (and
        // so mOldColor) ends up as material_blue_pairing.
        updateBackgroundColor();

        mOldColor = mSessionManager.getBackgroundColor();
    }

    public void dismissDialog() {
        messageLog.error("dismissDialog");
        if (materialDialog != null) {
            materialDialog.dismiss();
        }
        materialDialog = null;
    }

    /**
     * Unlike dismissDialog, this also stops the countdown timer, but only when a dialog was
     * actually held.
     */
    public void dismissSimpleDialog() {
        messageLog.error("dismissDialog");
        if (materialDialog != null) {
            materialDialog.dismiss();
            stopCountDownTimer();
        }

        materialDialog = null;
    }

    /**
     * Any dialog already showing is dismissed first. The new one is then built on the UI thread,
     * and a failure such as having no activity is caught and only logged. On the UI thread the
     * runnable runs at once, so the new dialog is returned; from another thread the result is
     * whatever the field holds at that moment.
     */
    public MaterialDialog showSimpleDialog(final String title, final String message, final boolean indeterminateProgress, final boolean cancelable) {
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }


        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The user can always back out of the dialog, and touching outside it never
                    // cancels it. The cancelable flag only adds a Cancel button.
                    materialDialog = new MaterialDialog.Builder(getActivity())
                            .title(title)
                            .content(message)
                            .cancelable(true)
                            .canceledOnTouchOutside(false)
                            .progress(indeterminateProgress, 0).show();

                    if (cancelable) {
                        materialDialog.setActionButton(DialogAction.NEGATIVE, R.string.action_cancel);
                    }

                }
            });


        } catch (Exception ex) {
            messageLog.error("showSimpleDialog exception : " + ex.getMessage());
        }
        return materialDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each call creates and starts a new timer with a fixed 1000 step, tagged with the subclass
     * name, and replaces the reference stopCountDownTimer acts on.
     */
    public void startCountDownTimer(int countDownTimer) {
        messageLog.error("startCountDownTimer : " + this.getClass().getSimpleName());
        mCountDownTimer = new MyCountDownTimer(countDownTimer, 1000, getClass().getSimpleName());
        mCountDownTimer.start();
    }

    /**
     * Only a timer that is still running is stopped. A null or finished timer is left as it is.
     */
    public void stopCountDownTimer() {
        if (mCountDownTimer != null && mCountDownTimer.isRunning())
            mCountDownTimer.stop(1);
    }

    /** Fragment.requireView() of later fragment libraries, which support-fragment 28 lacks. */
    public final View requireView() {
        if (getView() == null)
            throw new IllegalStateException("Fragment " + this + " has no view");
        return getView();
    }

}
