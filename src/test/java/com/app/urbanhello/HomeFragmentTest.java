/*
 * Checks the home tab of MainActivity against a test backend. It covers what the tab shows for the
 * current device and how swipes, the luminosity slider, server-side changes, the device carousel,
 * lost connectivity, the rating dialog and server messages are saved or shown. openHome builds the
 * shared fixture: two face records, two device records named Alice and Bob, and a logged-in user
 * owning both with Bob current. Each test passes extra JSON fields to shape the user and Bob.
 * Tests then drive the views directly and wait until the backend records or the screen match.
 */
package com.app.urbanhello;

import static com.app.urbanhello.Backend.get;
import static com.app.urbanhello.Backend.pointer;
import static com.app.urbanhello.Backend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.adapters.RemiPickerItem;
import com.app.urbanhello.events.RemiEvent;
import com.app.urbanhello.fragments.main.HomeFragment;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Face;
import com.app.urbanhello.utils.HelperMethods;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.parse.ParseUser;
import com.willy.ratingbar.ScaleRatingBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Object ids of Alice and Bob, and the user's email, used to log in again and to find the
     * rating mail.
     */
    private String first, second, email;
    /**
     * Face ids; faces[1] is Bob's face.
     */
    private final String[] faces = new String[2];
    /**
     * Kept so tearDown can take the activity down; null when a test never opened home.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // A live MainActivity would go on answering the bus's tab and device events of the next test.
        if (controller != null) controller.pause().stop().destroy();
        // Runs after the activity is destroyed, so it no longer talks to the backend being reset.
        Backend.reset();
    }

    /** Two faces, a user owning "Alice" and the current "Bob" (with bobFields), logged in; MainActivity at home. */
    private MainActivity openHome(String userFields, String bobFields) throws Exception {
        // Two of the faces the app's query gets (the server answers 100 at most), made when there are fewer.
        JSONArray known = Backend.rest("GET", "classes/Face", null).getJSONArray("results");
        // Existing faces are reused and only missing ones are created: with one face on the
        // server, faces[0] is that one and faces[1] is a new face with index 1.
        for (int i = 0; i < 2; i++) faces[i] = i < known.length() ? known.getJSONObject(i).getString("objectId")
                : Backend.create("Face", "{\"index\":" + i + "}").getString("objectId");
        // Alice is online, keeps a 12-hour clock, and holds a temperature the carousel test
        // expects to show as 10°C.
        first = Backend.create("Remi", "{\"name\":\"Alice\",\"temperature\":100,\"online\":true,\"rssi\":-60,\"hourFormat24\":false}").getString("objectId");
        // bobFields are put in as raw JSON after the face pointer, so each test sets Bob's state.
        second = Backend.create("Remi", "{\"name\":\"Bob\",\"face\":" + pointer("Face", faces[1]) + "," + bobFields + "}").getString("objectId");
        email = Backend.newEmail();
        // userFields are appended after currentRemi, so they start with a comma; an empty string
        // adds nothing.
        Backend.createUser(email, "secret1", "\"remis\":[\"" + first + "\",\"" + second + "\"],\"currentRemi\":" + pointer("Remi", second) + userFields);
        ParseUser.logIn(email, "secret1");
        // The controller is stored while the activity is taken, so tearDown can destroy it.
        MainActivity activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Home is ready only once the face pager has an adapter, not just once the fragment is
        // attached.
        waitUntil("home shows the faces", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container_main) instanceof HomeFragment
                && activity.findViewById(R.id.rv_remi_face) != null && ((ViewPager) activity.findViewById(R.id.rv_remi_face)).getAdapter() != null);
        return activity;
    }

    /**
     * Both fields are used only by onFaces, which is only registered in the carousel test.
     */
    private ViewPager pager;
    private RuntimeException layoutError;

    /** Lays the face pager out as the new device's faces come, before the home tab takes them (the bus calls this first). */
    @Subscribe(priority = 1)
    public void onFaces(RemiEvent event) {
        // Only the event that carries newly loaded faces is handled.
        if (event.getState() != RemiEvent.FACES_LOADED) return;
        try {
            // The pager is forced through a 1080 by 1080 exact measure; an exception is stored
            // rather than thrown so the test can assert on it instead of the bus catching it.
            pager.forceLayout();
            pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        } catch (RuntimeException e) {
            layoutError = e;
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int position(String faceId) {
        List<Face> list = SessionManager.getInstance().getFaceList();
        // Index of the face in the session's face list, or -1 when it is not there.
        for (int i = 0; i < list.size(); i++) if (list.get(i).getObjectId().equals(faceId)) return i;
        return -1;
    }

    private static void wifiIcon(MainActivity activity, int drawable) {
        ImageView icon = activity.findViewById(R.id.iv_no_wifi);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Checks the drawable resource the icon was created from, not just that an icon shows.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** The shown dialog that holds the view id, or null. */
    private static Dialog dialogWith(int id) {
        // All shown dialogs are searched, not just the latest, because several can be open at home
        // at once.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) return d;
        return null;
    }

    /** To the alarm tab, once it has its alarms, and back: a new home view. */
    private static void homeAgain(MainActivity activity) {
        activity.findViewById(R.id.ly_alarm).performClick();
        // Waiting for the alarm tab's events makes sure the switch finished before going back, so
        // home builds a new view.
        waitUntil("alarm tab loaded", () -> SessionManager.getInstance().getEventList() != null);
        activity.findViewById(R.id.ly_home).performClick();
    }

    private static void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        // A press and a release at the same x, half the view's height, 50 ms apart: a tap at that
        // point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void homeShowsTheCurrentDevice() throws Exception {
        // The user's tempFormat turns the display to °F, and Bob's 152 then shows as 68°F; his
        // 24-hour clock hides the AM/PM indicator; online with rssi -80 gives the signal icon;
        // luminosity 40 sets the slider.
        MainActivity activity = openHome(",\"tempFormat\":true", "\"temperature\":152,\"hourFormat24\":true,\"rssi\":-80,\"online\":true,\"luminosity\":40");

        waitUntil("face shown", () -> ((ViewPager) activity.findViewById(R.id.rv_remi_face)).getCurrentItem() == position(faces[1]));
        assertEquals("68°F", text(activity, R.id.tv_remi_connected_id));
        assertTrue(text(activity, R.id.tv_clock).matches("\\d\\d:\\d\\d"));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.time_indicator).getVisibility());
        wifiIcon(activity, R.drawable.iv_wifi_signal);
        assertEquals(40, ((android.widget.SeekBar) activity.findViewById(R.id.sb_home_luminosity)).getProgress());
    }

    @Test
    public void swipeSavesTheFace() throws Exception {
        MainActivity activity = openHome("", "\"temperature\":150");
        ViewPager pager = activity.findViewById(R.id.rv_remi_face);
        // The width has to be known, because the fake drag below moves by one full width.
        waitUntil("face shown", () -> pager.getCurrentItem() == position(faces[1]) && pager.getWidth() > 0);
        pager.beginFakeDrag();
        // Dragging left by one width goes to the next page, or right on the last page, so the page
        // always changes.
        pager.fakeDragBy(pager.getCurrentItem() + 1 < pager.getAdapter().getCount() ? -pager.getWidth() : pager.getWidth());
        pager.endFakeDrag();

        // The face now shown is the one expected on the server.
        String picked = SessionManager.getInstance().getFaceList().get(pager.getCurrentItem()).getObjectId();
        assertNotEquals(faces[1], picked);
        waitUntil("face saved", () -> picked.equals(get("Remi", second).getJSONObject("face").getString("objectId")));
    }

    @Test
    public void releasingTheSliderSavesLuminosityAndWarnsUntilDontShowAgain() throws Exception {
        MainActivity activity = openHome("", "\"temperature\":150,\"luminosity\":40");
        // the device's answer to the opening status command carries the old level: let it arrive first
        waitUntil("status answered", () -> "".equals(SessionManager.getInstance().getCurrentRemiUser().getCmd()));
        android.widget.SeekBar bar = activity.findViewById(R.id.sb_home_luminosity);
        // A tap at 80% of the width moves the progress off its start value of 40.
        touch(bar, bar.getWidth() * 0.8f);
        int level = bar.getProgress();
        assertNotEquals(40, level);
        waitUntil("luminosity saved", () -> get("Remi", second).optDouble("luminosity") == level);
        // The light image's alpha is the level over 100, so 80 gives 0.8.
        assertEquals(level / 100f, activity.findViewById(R.id.iv_remi_light).getAlpha(), 0.001);

        // The first change shows the night light warning.
        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.warning_night_light), warning.getContentView().getText().toString());
        // The negative button means don't show again and sets the stored flag.
        warning.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(HelperMethods.getValueSharedPref(activity, "btnHomeDontShowAgain"));
        // The dialog count is taken so that a second change can be shown to open no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        touch(bar, bar.getWidth() * 0.3f);
        waitUntil("second level saved", () -> get("Remi", second).optDouble("luminosity") == bar.getProgress());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void serverChangeReachesTheOpenHomeThroughLiveQuery() throws Exception {
        MainActivity activity = openHome("", "\"temperature\":150,\"online\":true,\"rssi\":-60,\"luminosity\":20");
        waitUntil("home filled", () -> text(activity, R.id.tv_remi_connected_id).equals("20°C"));

        Backend.rest("PUT", "classes/Remi/" + first, "{\"temperature\":300}"); // not the current device: ignored
        // Bob's temperature, online flag, luminosity and face change at once on the server.
        Backend.rest("PUT", "classes/Remi/" + second, "{\"temperature\":200,\"online\":false,\"luminosity\":80,\"face\":" + pointer("Face", faces[0]) + "}");
        // A stored 200 shows as 30°C.
        waitUntil("update shown", () -> text(activity, R.id.tv_remi_connected_id).equals("30°C"));
        // Offline gives the Wi-Fi off icon.
        wifiIcon(activity, R.drawable.ic_signal_wifi_off_white_24dp);
        assertEquals(80, ((android.widget.SeekBar) activity.findViewById(R.id.sb_home_luminosity)).getProgress());
        assertEquals(0.8f, activity.findViewById(R.id.iv_remi_light).getAlpha(), 0.001);
        // The face pointer change moves the pager to that face.
        assertEquals(position(faces[0]), ((ViewPager) activity.findViewById(R.id.rv_remi_face)).getCurrentItem());
        assertEquals(second, SessionManager.getInstance().getCurrentRemiUser().getObjectId());
    }

    @Test
    public void offlineHomeOffersRetryThatLoadsTheFaces() throws Exception {
        MainActivity activity = openHome("", "\"temperature\":150");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // A new home view is built while there is no network.
        homeAgain(activity);
        waitUntil("no-connection dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_title_no_connection), dialog.getTitleView().getText().toString());
        // Without connectivity the faces are not loaded, so the pager has no adapter.
        assertNull(((ViewPager) activity.findViewById(R.id.rv_remi_face)).getAdapter());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, the positive button retries; the faces load and the dialog
        // closes.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("faces loaded", () -> ((ViewPager) activity.findViewById(R.id.rv_remi_face)).getAdapter() != null);
        assertFalse(dialog.isShowing());
    }

    /** The device carousel once both devices are in it and laid out. */
    private static android.support.v7.widget.RecyclerView carousel(MainActivity activity) {
        android.support.v7.widget.RecyclerView carousel = activity.findViewById(R.id.rv_remi_carousel);
        // The second row's view holder must exist too, since tests click either row.
        waitUntil("both devices in the carousel", () -> carousel.getAdapter() != null && carousel.getAdapter().getItemCount() == 2
                && carousel.findViewHolderForAdapterPosition(1) != null);
        return carousel;
    }

    /** Alice's position in the carousel. */
    @SuppressWarnings("unchecked")
    private int alice(android.support.v7.widget.RecyclerView carousel) {
        // The carousel order is not fixed, so Alice's position is read from the first item.
        return ((FastItemAdapter<RemiPickerItem>) carousel.getAdapter()).getAdapterItem(0).getRemi().getObjectId().equals(first) ? 0 : 1;
    }

    @Test
    public void pickingTheOtherDeviceInTheCarouselMakesItCurrent() throws Exception {
        // Bob is offline with a 24-hour clock, so switching to Alice changes the temperature,
        // clock and Wi-Fi icon.
        MainActivity activity = openHome("", "\"temperature\":150,\"online\":false,\"hourFormat24\":true");
        android.support.v7.widget.RecyclerView carousel = carousel(activity);
        int alice = alice(carousel);
        // Bob's face list instance is kept so Alice's newly loaded list can be told apart.
        List<Face> bobs = SessionManager.getInstance().getFaceList();
        // The pager is set before registering, and priority 1 runs onFaces before the home tab's
        // subscriber.
        pager = activity.findViewById(R.id.rv_remi_face);
        EventBus.getDefault().register(this);
        carousel.findViewHolderForAdapterPosition(alice).itemView.performClick();
        waitUntil("Alice's faces in the pager", () -> SessionManager.getInstance().getFaceList() != bobs
                && !SessionManager.getInstance().getFaceList().isEmpty() && pager.getAdapter().getCount() == SessionManager.getInstance().getFaceList().size());
        // Measuring the pager with Alice's faces threw nothing.
        assertNull(layoutError);

        waitUntil("Alice current on the server and shown", () -> first.equals(get("_User", ParseUser.getCurrentUser().getObjectId())
                .getJSONObject("currentRemi").getString("objectId")) && text(activity, R.id.tv_remi_connected_id).equals("10°C")
                && text(activity, R.id.time_indicator).matches("AM|PM")); // Alice's 12 h clock
        assertEquals(first, SessionManager.getInstance().getCurrentRemiUser().getObjectId());
        waitUntil("Wi-Fi icon hidden", () -> activity.findViewById(R.id.iv_no_wifi).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aDeviceTheServerNoLongerGivesLeavesTheCarouselOpenToTheNextPick() throws Exception {
        MainActivity activity = openHome("", "\"temperature\":150,\"online\":true");
        android.support.v7.widget.RecyclerView carousel = carousel(activity);
        int alice = alice(carousel);
        // With Alice deleted, picking her starts a fetch that fails.
        Backend.rest("DELETE", "classes/Remi/" + first, null);
        carousel.findViewHolderForAdapterPosition(alice).itemView.performClick();
        long end = System.currentTimeMillis() + 2000;
        // This waits a fixed two seconds of wall time, with no state to check.
        waitUntil("Alice's fetch failed", () -> System.currentTimeMillis() > end);

        // 1 - alice is Bob's position; picking him has to work after the failed pick.
        carousel.findViewHolderForAdapterPosition(1 - alice).itemView.performClick();
        waitUntil("Bob current again", () -> second.equals(SessionManager.getInstance().getCurrentRemiUser().getObjectId()));
    }

    @Test
    public void ratingSavesItAndSendsTheRatingEmail() throws Exception {
        // A user who should rate, with two earlier attempts, gets the rating dialog at home.
        openHome(",\"shouldRate\":true,\"rateAttemptCount\":2", "\"temperature\":150");
        Dialog review = dialogWith(R.id.materialRatingBar);
        ((ScaleRatingBar) review.findViewById(R.id.materialRatingBar)).setRating(4f);
        review.findViewById(R.id.btn_submit).performClick();

        String id = ParseUser.getCurrentUser().getObjectId();
        waitUntil("rating saved", () -> get("_User", id).optInt("rating") == 4);
        // The attempt count goes from 2 to 3 and the dialog is switched off with a date.
        assertEquals(3, get("_User", id).getInt("rateAttemptCount"));
        assertFalse(get("_User", id).getBoolean("shouldRate"));
        assertTrue(get("_User", id).has("ratingDate"));
        // The mail shows up as a line in the server's log file.
        waitUntil("rating e-mail sent", () -> new String(Files.readAllBytes(Paths.get("stubs/parse-server/.data/server.log")), "UTF-8")
                .contains("mail to " + email + ": Rating 4"));
    }

    @Test
    public void laterCountsAnAttemptAndNeverStopsTheDialog() throws Exception {
        MainActivity activity = openHome(",\"shouldRate\":true,\"rateAttemptCount\":2", "\"temperature\":150");
        String id = ParseUser.getCurrentUser().getObjectId();
        dialogWith(R.id.btn_remind_me_later).findViewById(R.id.btn_remind_me_later).performClick();
        waitUntil("later saved", () -> get("_User", id).optInt("rateAttemptCount") == 3 && !get("_User", id).getBoolean("shouldRate")
                && get("_User", id).has("ratingDate"));

        // The server turns rating back on; logging in again gives the app the changed user, and a
        // new home view asks again.
        Backend.rest("PUT", "users/" + id, "{\"shouldRate\":true}");
        ParseUser.logIn(email, "secret1");
        homeAgain(activity);
        waitUntil("dialog again", () -> dialogWith(R.id.tv_dont_show_again) != null);
        dialogWith(R.id.tv_dont_show_again).findViewById(R.id.tv_dont_show_again).performClick();
        // Never stores -1 as the attempt count and turns rating off.
        waitUntil("never saved", () -> get("_User", id).optInt("rateAttemptCount") == -1 && !get("_User", id).getBoolean("shouldRate"));
        assertTrue(HelperMethods.getValueSharedPref(activity, "btnRatingDontShowAgain"));
        assertNull(dialogWith(R.id.tv_dont_show_again));
    }

    @Test
    public void serverMessageIsShownOnceAndClearedOnClose() throws Exception {
        // The server message sits on the user record.
        MainActivity activity = openHome(",\"message\":\"Maintenance tonight\"", "\"temperature\":150");
        waitUntil("message shown", () -> dialogWith(R.id.tv_content) != null);
        Dialog alert = dialogWith(R.id.tv_content);
        assertEquals("Maintenance tonight", ((TextView) alert.findViewById(R.id.tv_content)).getText().toString());
        alert.findViewById(R.id.btn_positive).performClick();
        String id = ParseUser.getCurrentUser().getObjectId();
        // The default is "x", so only a present empty string counts as cleared.
        waitUntil("message cleared", () -> get("_User", id).optString("message", "x").isEmpty() && !alert.isShowing());

        homeAgain(activity);
        waitUntil("home again", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container_main) instanceof HomeFragment);
        // The cleared message is not shown again on a new home view.
        assertNull(dialogWith(R.id.tv_content));
    }
}
