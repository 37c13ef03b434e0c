/*
 * Provides a base activity that screens extend to share session access, theme colouring, loading
 * and question dialogs, a countdown timer and a live-query subscription on Remi objects. onCreate
 * builds the log, session and Parse managers and stores the derived background colour in the
 * session. It then opens the live-query client unless the activity is a setup, track-history or
 * shop screen. The colour methods read the colour that updateBackgroundColor stored and paint
 * views and system bars from it. Live-query events for the user's current Remi are rebroadcast on
 * the default EventBus, and onResume and onDestroy reconnect and tear down the client.
 */
package com.app.urbanhello.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.R;
import com.app.urbanhello.activities.shop.ShopActivity;
import com.app.urbanhello.events.EventLiveQuery;
import com.app.urbanhello.events.MessageEvent;
import com.app.urbanhello.events.SimpleQuestionEvent;
import com.app.urbanhello.fragments.MyCustomAlert;
import com.app.urbanhello.fragments.TopNavBarFragment;
import com.app.urbanhello.fragments.tracks.HistoryTrackActivity;
import com.app.urbanhello.managers.ParseSDKManager;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Remi;
import com.app.urbanhello.utils.HelperMethods;
import com.app.urbanhello.utils.MessageLog;
import com.app.urbanhello.utils.MyCountDownTimer;
import com.parse.LiveQueryException;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseLiveQueryClientCallbacks;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SubscriptionHandling;

import java.net.URI;

import org.greenrobot.eventbus.EventBus;

/**
 * Base class, all the activities should inherit this class.
 * So that get common methods and services.
 * <ul>
 *     <li>Live Query : To keep update on Remi object</li>
 *     <li>Session Manager : To manage the session or shared preferences of mobile.</li>
 *     <li>Parse SDK Manager : to hanlde Parse Server API services</li>
 * </ul>
 */
public class RActivity extends AppCompatActivity implements ParseLiveQueryClientCallbacks {

    private static final String TAG = RActivity.class.getSimpleName();
    /**
     * The single dialog this activity tracks; each show method overwrites it and both dismiss
     * methods reset it to null.
     */
    public MaterialDialog materialDialog;
    public MessageLog messageLog;
    public SessionManager mSessionManager;
    protected ParseSDKManager mParseManager;
    /**
     * Replaced on every startCountDownTimer call, so stopCountDownTimer can only reach the most
     * recently started timer.
     */
    protected MyCountDownTimer mCountDownTimer;
    private MyCustomAlert mca;
    private Handler handler = null;
    private ParseQuery parseQuery = null;
    /**
     * Created at most once per activity by initLiveQuery, which returns early while it is
     * non-null.
     */
    private ParseLiveQueryClient parseLiveQueryClient = null;
    /**
     * Once set, handleEvent skips the subscribe-and-attach block, so the event and error callbacks
     * are registered on this handle only.
     */
    private SubscriptionHandling<Remi> subscriptionHandling = null;
    private boolean setToFalse;
    private Runnable runnable;
    private TopNavBarFragment topNavBarFragment;
    private int mOldColor = R.color.remi_color_default;

    public RActivity() {
        super();
    }

    static {
        // Runs once when the class is first initialised, before any subclass instance is built; if
        // the library cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("codec-lib");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These three must be set before updateBackgroundColor, which reads mSessionManager and
        // logs through messageLog.
        messageLog = new MessageLog(TAG);
        mSessionManager = SessionManager.getInstance();
        mParseManager = ParseSDKManager.getInstance(this);

        // Stores the colour in the session before any subclass layout work, so later setColor and
        // setStatusBarColor calls read an up-to-date value.
        updateBackgroundColor();

        // init live queries
        if (!(this instanceof ActivityNewSetup) && !(this instanceof HistoryTrackActivity)
                && !(this instanceof ShopActivity))
            initLiveQuery();
    }

    private void showOfflineREMIDialog(Activity activity) {
        materialDialog = new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.warning))
                .content(getString(R.string.offline_due_to_event))
                .positiveText(getString(R.string.action_close))
                .show();
    }

    /**
     * Chooses among three cases and stores the result in the session manager, not on a view. No
     * current Remi, or a Remi with a null colour, gives the default resource colour. Otherwise the
     * Remi's colour is used.
     */
    protected void updateBackgroundColor() {
        if (mSessionManager.getCurrentRemiUser() == null) {
            mSessionManager.setBackgroundColor(ContextCompat.getColor(this, R.color.remi_color_default));
        } else if (mSessionManager.getCurrentRemiUser().getBackgroundColor() != null) {
            // Color.parseColor throws IllegalArgumentException if the helper's string is not a
            // colour format it accepts.
            mSessionManager.setBackgroundColor(Color.parseColor(HelperMethods.RGBtoHex(mSessionManager.getCurrentRemiUser().getBackgroundColor())));
        } else
            mSessionManager.setBackgroundColor(ContextCompat.getColor(this, R.color.remi_color_default));
        messageLog.error("updateBackgroundColor : " + mSessionManager.getBackgroundColor());
    }


    //Add fragment to the containerView.
    protected TopNavBarFragment initRemiPickerNavBar(final int layoutId) {
        messageLog.error("initRemiPickerNavBar");
        // The fragment object is created and returned at once, but it is only attached when the
        // posted transaction runs. runOnUiThread runs it immediately only when called on the UI
        // thread.
        topNavBarFragment = new TopNavBarFragment();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // commitAllowingStateLoss lets the replace go through even after the activity
                // state has been saved, at the cost of that change possibly not being restored.
                getSupportFragmentManager().beginTransaction()
                        .replace(layoutId, topNavBarFragment, null)
                        .commitAllowingStateLoss();
            }
        });
        return topNavBarFragment;
    }

    /**
     * Starts the timer before showing the wait dialog; the three-argument overload can skip the
     * timer, and the one-argument form uses the saving message.
     */
    public void startLoadingDialog(int countDownTime, String text) {
        startCountDownTimer(countDownTime);
        showSimpleDialog(getString(R.string.dialog_wait), text, true, false);
    }

    /**
     * Returns whatever showSimpleDialog returns, so the caller gets the new dialog only when this
     * runs on the UI thread.
     */
    public MaterialDialog startLoadingDialog(int countDownTime, String text, boolean startCountDown) {
        if (startCountDown) {
            startCountDownTimer(countDownTime);
        }
        return showSimpleDialog(getString(R.string.dialog_wait), text, true, false);
    }

    protected void startLoadingDialog(int countDownTime) {
        showSimpleDialog(getString(R.string.dialog_wait), getString(R.string.dialog_saving), true, false);
        startCountDownTimer(countDownTime);
    }


    public void setStatusBarColor() {
        // -1 marks the colour as not yet set; in that case the bars are left unchanged. Window bar
        // colours exist only from Lollipop on.
        if (mSessionManager != null && mSessionManager.getBackgroundColor() != -1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // The navigation bar uses factor .7 and the status bar factor 1 of the same stored
                // colour, so the two bars can differ.
                getWindow().setNavigationBarColor(HelperMethods.manipulateColor(mSessionManager.getBackgroundColor(), .7f));
                getWindow().setStatusBarColor(HelperMethods.manipulateColor(mSessionManager.getBackgroundColor(), 1f));
            }
    }

    public void setColor() {
        messageLog.error("setColor");

        // Set Color of NavBar.
        View root = findViewById(R.id.rootView);
        // Without a current Remi nothing is painted and the stored session colour is left
        // unchanged.
        if (mSessionManager.getCurrentRemiUser() == null)
            return;
        else if (mSessionManager.getCurrentRemiUser() != null && mSessionManager.getCurrentRemiUser().getBackgroundColor() == null) {
            // A Remi with no colour resets the view, the session value and both bars to the
            // default resource colour.
            root.setBackgroundColor(ContextCompat.getColor(this, R.color.remi_color_default));
            mSessionManager.setBackgroundColor(ContextCompat.getColor(this, R.color.remi_color_default));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(HelperMethods.manipulateColor(ContextCompat.getColor(this, R.color.remi_color_default), .7f));
                getWindow().setStatusBarColor(HelperMethods.manipulateColor(ContextCompat.getColor(this, R.color.remi_color_default), 1f));
            }
            return;
        } else {
            // Refreshes the session colour from the Remi first, so the root view and bars below
            // use the value just parsed.
            updateBackgroundColor();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(HelperMethods.manipulateColor(mSessionManager.getBackgroundColor(), .7f));
                getWindow().setStatusBarColor(HelperMethods.manipulateColor(mSessionManager.getBackgroundColor(), 1f));
            }

            messageLog.error("setColor : " + mSessionManager.getBackgroundColor());
            root.setBackgroundColor(mSessionManager.getBackgroundColor());
            mOldColor = mSessionManager.getBackgroundColor();
        }
    }

    /**
     * Animates from the previous session colour to the Remi's colour over 600 ms on the rootView
     * layout plus the two given views, any of which may be null. recursive suppresses the
     * system-bar updates.
     */
    public void setColor(boolean recursive, final View rootView, final View containerView) {
        // Set Color of NavBar.
        final View root = findViewById(R.id.rootView);
        if (mSessionManager.getCurrentRemiUser() == null
                ) {
            return;
        }

        // -1 stays in newColor when the Remi has no colour; then toColor falls back to whatever
        // colour the session already held.
        int fromColor = -1;
        int newColor = -1;
        if (mSessionManager.getCurrentRemiUser().getBackgroundColor() != null) {
            newColor = Color.parseColor(HelperMethods.RGBtoHex(mSessionManager.getCurrentRemiUser().getBackgroundColor()));
            mSessionManager.setBackgroundColor(newColor);
        }

        int oldColor = mSessionManager.getOldBackgroundColor();

        // With no previous colour recorded, the animation starts and ends on the new colour. For
        // example, old -1 and new 0xFF336699 give a 600 ms run that changes nothing visibly.
        if (mSessionManager.getOldBackgroundColor() != -1)
            fromColor = oldColor;
        else
            fromColor = newColor;

        final int finalFromColor = fromColor;

        final int toColor = mSessionManager.getBackgroundColor();


        // ArgbEvaluator blends each channel separately, so the animated value is always an ARGB
        // int that can be cast to Integer below.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), finalFromColor, toColor);
        colorAnimation.setDuration(600);

        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The bars jump straight to the final colour here, and then also follow the animated
            // values in the listener when recursive is false.
            if (!recursive) {
                window.setNavigationBarColor(toColor);
                window.setStatusBarColor(toColor);
            }
        }
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                // Each frame repaints every non-null view with the blended colour.
                if (root != null)
                    root.setBackgroundColor((Integer) animator.getAnimatedValue());
                if (rootView != null)
                    rootView.setBackgroundColor((Integer) animator.getAnimatedValue());
                if (containerView != null)
                    containerView.setBackgroundColor((Integer) animator.getAnimatedValue());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!recursive) {
                            window.setNavigationBarColor((Integer) animator.getAnimatedValue());
                            window.setStatusBarColor((Integer) animator.getAnimatedValue());
                        }
                    }
                } else {
                    // Below Lollipop each frame also sets the views to the final colour after the
                    // blended one, so on those versions they show toColor throughout.
                    if (root != null)
                        root.setBackgroundColor(toColor);

                    if (rootView != null)
                        rootView.setBackgroundColor(toColor);
                    if (containerView != null)
                        containerView.setBackgroundColor(toColor);
                }
            }

        });

        colorAnimation.start();
    }

    /**
     * Refreshes the session colour, then paints the view with the given id and both bars using
     * factor .9. The view must exist in the current layout.
     */
    public void setColor(final int layoutId) {
        // Set Color of NavBar.

        updateBackgroundColor();

        final View root = findViewById(layoutId);
        root.setBackgroundColor(mSessionManager.getBackgroundColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(HelperMethods.manipulateColor(mSessionManager.getBackgroundColor(), .9f));
            getWindow().setStatusBarColor(HelperMethods.manipulateColor(mSessionManager.getBackgroundColor(), .9f));
        }
        mOldColor = mSessionManager.getBackgroundColor();
    }

    /**
     * Same as the id-based overload, but it paints the given view and puts the unmodified session
     * colour on both bars.
     */
    public void setColor(View view) {
        // Set Color of NavBar.

        updateBackgroundColor();

        view.setBackgroundColor(mSessionManager.getBackgroundColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(mSessionManager.getBackgroundColor());
            getWindow().setStatusBarColor(mSessionManager.getBackgroundColor());
        }
        mOldColor = mSessionManager.getBackgroundColor();
    }

    /**
     * Dismisses only if the dialog is visible and leaves the countdown timer running, unlike
     * dismissSimpleDialog.
     */
    public void dismissDialog() {
        messageLog.error("dismissDialog");
        if (materialDialog != null) {
            if (materialDialog.isShowing())
                materialDialog.dismiss();
        }
        materialDialog = null;
    }

    /**
     * Dismisses without checking visibility and also stops the countdown, so a loading dialog and
     * its timer end together.
     */
    public void dismissSimpleDialog() {
        messageLog.error("dismissDialog");
        if (materialDialog != null) {
            materialDialog.dismiss();
            stopCountDownTimer();
        }
        materialDialog = null;
    }

    public MaterialDialog showSimpleQuestionDialog(String title, String content, final int code) {
        // Clears any tracked dialog and its timer first, so a question always replaces a pending
        // loading dialog.
        dismissSimpleDialog();

        messageLog.error("showSimpleQuestionDialog  " + code);

        // Not cancelable, so the dialog closes only through yes or no. Each answer is posted once
        // as a SimpleQuestionEvent tagged with code, which subscribers use to tell which question
        // was answered.
        materialDialog = new MaterialDialog.Builder(this)
                .title(title)
                .content(content)
                .negativeText(getString(R.string.action_no))
                .positiveText(getString(R.string.action_yes))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EventBus.getDefault().post(new SimpleQuestionEvent(code, true));
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EventBus.getDefault().post(new SimpleQuestionEvent(code, false));
                    }
                })
                .cancelable(false)
                .show();

        return materialDialog;
    }

    /**
     * The check and dismiss happen on the calling thread, but the replacement dialog is built
     * inside runOnUiThread. Called from another thread, the return value is the field as it was
     * before the new dialog is built.
     */
    public MaterialDialog showSimpleDialog(final String title, final String content, final boolean indeterminateProgress, final boolean cancelable) {
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    materialDialog = new MaterialDialog.Builder(RActivity.this)
                            .title(title)
                            .content(content)
                            .cancelable(cancelable)
                            .canceledOnTouchOutside(cancelable)
                            .progress(indeterminateProgress, 0)
                            .show();
                    // A cancelable dialog also gets a Cancel button, matching its
                    // cancel-on-outside-touch setting.
                    if (cancelable)
                        materialDialog.setActionButton(DialogAction.NEGATIVE, R.string.action_cancel);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while posting are caught here; failures inside the runnable
            // happen later on the UI thread.
            messageLog.error("showSimpleDialog exception : " + e.getMessage());
        }

        return materialDialog;
    }

    public MyCountDownTimer startCountDownTimer(int duration) {
        messageLog.error("startCountDownTimer : " + getClass().getSimpleName());
        // The activity's class name is passed to the timer, matching the log line above.
        mCountDownTimer = new MyCountDownTimer(duration, 1000, getClass().getSimpleName());
        mCountDownTimer.start();
        return mCountDownTimer;
    }

    public void stopCountDownTimer() {
        // Stops only a timer that reports itself running, so calling this twice or with no timer
        // does nothing.
        if (mCountDownTimer != null && mCountDownTimer.isRunning())
            mCountDownTimer.stop(1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shop screens are not excluded here, although onCreate skips them. For them
        // reconnectLiveQuery finds no client and calls initLiveQuery.
        if (!(this instanceof ActivityNewSetup) && !(this instanceof HistoryTrackActivity))
            reconnectLiveQuery();
    }

    //=========================================================================================
    //														ParseLiveQuery
    //=========================================================================================

    /**
     * This method used to init Parse Server Live Query methods.
     */
    private void initLiveQuery() {

        messageLog.error("initLiveQuery");

        // Prevents a second client and listener registration when onCreate and onResume both lead
        // here.
        if (parseLiveQueryClient != null)
            return;

        try {
            // The URL comes from a string resource; a malformed value throws URISyntaxException,
            // which is handled by the catch below.
            parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient(new URI(getString(R.string.live_query_url)));
            parseLiveQueryClient.registerListener(this);
            parseQuery = ParseQuery.getQuery(Remi.class);
            // Connects only if not already connected; the subscription is added afterwards in
            // handleEvent.
            parseLiveQueryClient.connectIfNeeded();
            messageLog.error("init live query");
        } catch (Exception e) {
            messageLog.error("Exception Live Queries e : " + e.getMessage());
            // No client is kept, so the next onResume tries a full init again.
            parseLiveQueryClient = null;
            return;
        }
        // Reached only after the client was set up, so handleEvent can use parseLiveQueryClient
        // and parseQuery without null checks.
        handleEvent();
    }

    private void handleEvent() {

        if (subscriptionHandling == null) {
            subscriptionHandling = parseLiveQueryClient.subscribe(parseQuery);
            final RActivity activity = this;
            // Fires for every event on any Remi the query matches. Only Remis that are in the
            // user's list and equal the session's current Remi get past the first check.
            subscriptionHandling.handleEvents((query, event, remi) -> {
                if (activity.mSessionManager.getRemiList() != null &&
                        HelperMethods.isInMyRemis(remi) &&
                        activity.mSessionManager.getCurrentRemiUser() != null &&
                        remi.getObjectId().equals(activity.mSessionManager.getCurrentRemiUser().getObjectId())) {

                    // A second check requires the event's Remi to also match the logged-in Parse
                    // user's currentRemi pointer, so a stale session Remi is ignored.
                    if (remi.getObjectId() != null &&
                            ParseUser.getCurrentUser().getParseObject("currentRemi") != null
                            && ParseUser.getCurrentUser().getParseObject("currentRemi").getObjectId() != null &&
                            remi.getObjectId().equals(ParseUser.getCurrentUser().getParseObject("currentRemi").getObjectId())) {

                        activity.messageLog.error(event.name() + " current remi  : " +
                                remi.getName() + " is alive ? " + remi.getAlive() + " getSoundsSync = "
                                + remi.getSoundsSync() + " currentremiParseUSer = " + ParseUser.getCurrentUser().getParseObject("currentRemi").getObjectId());


                        // Sound sync has ended (finished or cancelled), trigger a notification.
                        if ((activity.mSessionManager.getCurrentRemiUser().getSoundsSync() <= 0) &&
                                remi.getSoundsSync() > 0) {
                            // Copies the new value into the cached Remi, so the transition is
                            // reported once. For example, a cached 0 and incoming 1 post
                            // MessageEvent(29, 1) and show the finished notice. An incoming 2
                            // shows the cancelled notice instead. A later event with 1 finds the
                            // cache already above 0 and notifies nothing.
                            activity.mSessionManager.getCurrentRemiUser().put("soundsSync", remi.getSoundsSync());
                            EventBus.getDefault().post(new MessageEvent(29, remi.getSoundsSync()));
                            if (remi.getSoundsSync() != 2)
                                showSoundDownloadNotification(activity.getString(R.string.download_finished), activity.getString(R.string.download_finished_content));
                            else if (remi.getSoundsSync() == 2)
                                showSoundDownloadNotification(activity.getString(R.string.ddl_cancel), activity.getString(R.string.ddl_cancel_content));
                        }

                        // send update.
                        EventLiveQuery eventLiveQuery = new EventLiveQuery();
                        eventLiveQuery.setQuery(query);
                        eventLiveQuery.setEvent(event);
                        eventLiveQuery.setRemi(remi);
                        // Posted for every event that passed both checks, whether or not the sync
                        // state changed.
                        EventBus.getDefault().post(eventLiveQuery);
                    }
                }
            });

            // Only log subscription errors
            subscriptionHandling.handleError(new SubscriptionHandling.HandleErrorCallback<Remi>() {
                @Override
                public void onError(ParseQuery<Remi> query, LiveQueryException exception) {
                    // The query and exception are not used; only a fixed message is logged.
                    messageLog.error("subscriptionHandling.handleError");
                }
            });
        }


    }

    private void showSoundDownloadNotification(String title, String text) {
        // Notification channels exist from Android O on. Creating a channel whose id already
        // exists does not make a duplicate, so repeating this each call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.download_finished), NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // The builder is given the same channel id, which older versions ignore. The priority
        // setting matters on versions without channels.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_music_selected)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        try {
            // A fixed id means each new sound notification replaces the previous one instead of
            // stacking.
            int notificationId = 3215;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(RActivity.this);

            notificationManager.notify(notificationId, notification.build());
        } catch (Exception ex) {
            // Any failure to post is printed and dropped, so the live-query callback keeps
            // running.
            ex.printStackTrace();
        }
    }

    public void reconnectLiveQuery() {
        messageLog.error("reconnectLiveQuery");
        if (!(this instanceof ActivityNewSetup)) {
            // An existing client is reconnected and the query subscribed again. Otherwise the full
            // setup runs, which also covers a failed earlier init.
            if (parseLiveQueryClient != null && parseQuery != null) {
                parseLiveQueryClient.connectIfNeeded();
                // The handle returned here is not stored, so the callbacks stay on the handle from
                // handleEvent.
                parseLiveQueryClient.subscribe(parseQuery);
            } else
                initLiveQuery();
        }
    }

    public void stopLiveQuery() {
        messageLog.error("stopLivequery");

        if (!(this instanceof ActivityNewSetup)) {
            // Cleared only when both are set; all three reset to null so a second call does
            // nothing here.
            if (runnable != null && handler != null) {
                handler.removeCallbacks(runnable);
                handler = null;
                runnable = null;
            }

            // The client and query are kept after disconnecting, which lets a later
            // reconnectLiveQuery reuse them instead of building a new client.
            if (parseLiveQueryClient != null && parseQuery != null) {
                parseLiveQueryClient.disconnect();
                parseLiveQueryClient.unsubscribe(parseQuery);
            }
        }
    }

    @Override
    public void onLiveQueryClientConnected(ParseLiveQueryClient client) {
    }

    @Override
    public void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated) {
        messageLog.error("onLiveQueryClientDisconnected");

    }

    @Override
    public void onLiveQueryError(ParseLiveQueryClient client, LiveQueryException reason) {
        messageLog.error("onLiveQueryError");
    }

    /**
     * Retries five seconds after a socket error. The retry goes through reconnectLiveQuery, so a
     * client that is still missing is created from scratch.
     */
    @Override
    public void onSocketError(ParseLiveQueryClient client, Throwable reason) {
        messageLog.error("onSocketError");
        // new Handler() binds to the Looper of the thread that delivers the error, so that thread
        // must have one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnectLiveQuery();
            }
        }, 5000);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        messageLog.error("onDestroy");
        // Disconnects before dismissing the dialog; dismissSimpleDialog also stops any countdown
        // still running for this activity.
        stopLiveQuery();
        dismissSimpleDialog();
    }
}
