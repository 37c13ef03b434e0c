/*
 * Exercises the main screen against the backend: loading a user's two devices and the home tab,
 * switching tabs, leaving a tab before its server answer arrives, sending a user without a device
 * to setup, and the mandatory-update check together with the config flags. Most tests log a user
 * in through loggedInUserWithTwoDevices, launch MainActivity and then poll with waitUntil until
 * the asynchronous loads reach SessionManager or the fragment container. Tests that change
 * AppVersion rows or the config undo those changes in finally blocks, so later tests see the
 * earlier values.
 */
package com.app.urbanhello;

import static com.app.urbanhello.Backend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.activities.ActivityNewSetup;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.fragments.main.EventMainFragment;
import com.app.urbanhello.fragments.main.HomeFragment;
import com.app.urbanhello.managers.SessionManager;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Backend.reset();
    }

    /** A user owning two devices, the second one current; logged in on the app. */
    static String[] loggedInUserWithTwoDevices() throws Exception {
        String first = Backend.create("Remi", "{\"name\":\"Alice\"}").getString("objectId");
        String second = Backend.create("Remi", "{\"name\":\"Bob\"}").getString("objectId");
        String email = Backend.newEmail();
        // The extra user fields are a raw JSON fragment: remis lists plain id strings, while
        // currentRemi is a pointer to the second device.
        Backend.createUser(email, "secret1", "\"remis\":[\"" + first + "\",\"" + second + "\"],\"currentRemi\":" + Backend.pointer("Remi", second));
        // Logs in before any activity starts, so MainActivity finds a current user; the returned
        // pair lets callers check which device became current.
        ParseUser.logIn(email, "secret1");
        return new String[]{first, second};
    }

    private static Fragment content(MainActivity activity) {
        // The current tab is whatever fragment sits in container_main.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    @Test
    public void mainScreenShowsTheDevicesTheHomeTabAndSwitchesTabs() throws Exception {
        String[] remis = loggedInUserWithTwoDevices();
        MainActivity activity = Backend.launch(MainActivity.class, null);

        // The home tab appears only once the server data has arrived, so the test polls for it
        // rather than asserting right away.
        waitUntil("home tab loaded", () -> content(activity) instanceof HomeFragment);
        assertEquals(2, SessionManager.getInstance().getRemiList().size());
        // remis[1] is the device set as currentRemi.
        assertEquals(remis[1], SessionManager.getInstance().getCurrentRemiUser().getObjectId());
        RecyclerView carousel = activity.findViewById(R.id.rv_remi_carousel);
        waitUntil("both devices in the carousel", () -> carousel.getAdapter() != null && carousel.getAdapter().getItemCount() == 2);

        activity.findViewById(R.id.ly_alarm).performClick();
        waitUntil("alarm tab loaded", () -> content(activity) instanceof EventMainFragment);
    }

    @Test
    public void leavingTheTrackerOrAlarmTabAtOnceKeepsTheNextTab() throws Exception {
        loggedInUserWithTwoDevices();
        MainActivity activity = Backend.launch(MainActivity.class, null);
        waitUntil("home tab loaded", () -> content(activity) instanceof HomeFragment);

        // For the tracker tab and then the alarm tab: open the tab, idle so that it sends its
        // requests, then go back home at once.
        for (int tab : new int[]{R.id.ly_track, R.id.ly_alarm}) {
            activity.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.ly_home).performClick();
            // the tab's answers, and the tracker's 2-second wait, come once the home tab shows
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // After about 3 seconds of idling, longer than the tracker's 2-second wait, the late
            // answers must not have replaced the home tab.
            assertTrue(content(activity) instanceof HomeFragment);
        }
    }

    @Test
    public void closingTheMainScreenAsTheMusicOrBabyMonitorTabOpensLeavesItsLateAnswerAlone() throws Exception {
        loggedInUserWithTwoDevices();
        // Same idea for the music and baby monitor tabs, but here the whole activity is destroyed
        // while the request is still pending; the test passes if delivering the late answer throws
        // nothing.
        for (int tab : new int[]{R.id.ly_music, R.id.ly_babyphone}) {
            // Each tab gets a fresh activity, because the previous one is destroyed.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            waitUntil("home tab loaded", () -> content(activity) instanceof HomeFragment);
            activity.findViewById(tab).performClick();
            activity.getSupportFragmentManager().executePendingTransactions(); // the tab asks the server
            // Takes the activity through its full teardown while the tab's request is outstanding.
            controller.pause().stop().destroy();
            // Keeps the main looper turning for 2 seconds, so that the late answer is delivered to
            // the destroyed activity.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void userWithoutDeviceIsSentToSetup() throws ParseException {
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", null);
        ParseUser.logIn(email, "secret1");
        MainActivity activity = Backend.launch(MainActivity.class, null);

        // Setup is started for a result, so the check peeks at the for-result queue; peeking does
        // not consume the entry, which lets the check read it twice.
        waitUntil("setup started", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).peekNextStartedActivityForResult().intent;
            return next != null && ActivityNewSetup.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void mandatoryUpdateIsShownAndConfigFlagsAreRead() throws Exception {
        // A mandatory version above the app's own, so the app must ask for an update.
        JSONObject version = Backend.create("AppVersion", "{\"isMandatory\":true,\"deviceType\":\"android\",\"version\":\"9.9.9\"}");
        // Sets the three config flags that the main screen reads; the finally block puts the
        // opposite values back.
        Backend.rest("PUT", "config", "{\"params\":{\"MusicModeControl\":true,\"REMIStore\":true,\"SleepTrackingControl\":false}}");
        try {
            loggedInUserWithTwoDevices();
            MainActivity activity = Backend.launch(MainActivity.class, null);

            // The dialog is matched by its title, because other dialogs may also be the latest
            // one.
            waitUntil("update dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().equals(activity.getString(R.string.update_need)));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            waitUntil("config read", () -> Boolean.TRUE.equals(SessionManager.getInstance().remiStore));
            assertTrue(SessionManager.getInstance().musicModeControl);
            // Comparing with Boolean.FALSE separates a flag read as false from one that was never
            // read and is still null.
            assertEquals(Boolean.FALSE, SessionManager.getInstance().sleepTrackingControl);
        } finally {
            Backend.rest("DELETE", "classes/AppVersion/" + version.getString("objectId"), null);
            Backend.rest("PUT", "config", "{\"params\":{\"MusicModeControl\":false,\"REMIStore\":false,\"SleepTrackingControl\":true}}");
        }
    }

    @Test
    public void mandatoryVersionOlderThanTheAppAsksForNoUpdate() throws Exception {
        // A mandatory version older than the app, which must not trigger the update dialog.
        JSONObject version = Backend.create("AppVersion", "{\"isMandatory\":true,\"deviceType\":\"android\",\"version\":\"2.8.7\"}");
        try {
            loggedInUserWithTwoDevices();
            MainActivity activity = Backend.launch(MainActivity.class, null);
            waitUntil("home tab loaded", () -> content(activity) instanceof HomeFragment);
            // There is no event that signals the absence of a dialog, so the test waits a second
            // and idles to let the version check finish.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            // Checks every dialog shown so far, not only the latest one.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof MaterialDialog
                    && ((MaterialDialog) d).getTitleView().getText().toString().equals(activity.getString(R.string.update_need))));
        } finally {
            Backend.rest("DELETE", "classes/AppVersion/" + version.getString("objectId"), null);
        }
    }
}
