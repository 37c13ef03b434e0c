/*
 * Robolectric tests that drive the settings screens against the backend fake in Backend: a
 * logged-in user with two devices opens SettingsActivity from MainActivity. From there each test
 * reaches a sub-screen (advanced settings, calibration, Wi-Fi checker) or makes an edit. Every UI
 * step first idles the main looper, and server effects are polled with waitUntil because saves
 * finish asynchronously. Results that Robolectric does not route are handed back by hand with
 * receiveResult, mimicking the activity stack. tearDown idles once more and resets the backend so
 * tests do not share state.
 */
package com.app.urbanhello;

import static com.app.urbanhello.Backend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.activities.AdvancedSettingsActivity;
import com.app.urbanhello.activities.AuthenticationActivity;
import com.app.urbanhello.activities.CalibrationActivity;
import com.app.urbanhello.activities.IntroActivity;
import com.app.urbanhello.activities.SettingsActivity;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.activities.wifiChecker.WifiCheckerActivity;
import com.app.urbanhello.fragments.main.HomeFragment;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Remi;
import com.app.urbanhello.utils.HelperMethods;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private MainActivity main;
    /**
     * Kept so tests can deliver SettingsActivity's result back to MainActivity under the same
     * intent it was started with.
     */
    private IntentForResult settingsIntent;
    /**
     * Ids of the test user, the first device (which stays after a removal) and the second, current
     * device.
     */
    private String userId, kept, remiId;

    @After
    public void tearDown() {
        idle(); // lets ButterKnife's debounce re-enable clicks (a static flag) before the next test
        Backend.reset();
    }

    /** A user with two online devices (the second current, each readable by the user only), from MainActivity's settings button. */
    private SettingsActivity openSettings() throws Exception {
        // Each call gets a new address, so users from earlier tests cannot clash.
        String email = Backend.newEmail();
        userId = Backend.createUser(email, "secret1", null).getString("objectId");
        // A JSON tail that closes the object, so each create only prefixes its own name field; the
        // ACL grants read and write to this user alone.
        String device = "\"online\":true,\"genre\":1,\"rssi\":-80,\"ACL\":{\"" + userId + "\":{\"read\":true,\"write\":true}}}";
        kept = Backend.create("Remi", "{\"name\":\"Alice\"," + device).getString("objectId");
        remiId = Backend.create("Remi", "{\"name\":\"Bob\"," + device).getString("objectId");
        // Both devices are listed and the second is made current, so all device edits below land
        // on remiId.
        Backend.rest("PUT", "users/" + userId, "{\"remis\":[\"" + kept + "\",\"" + remiId + "\"],\"currentRemi\":" + Backend.pointer("Remi", remiId) + "}");
        ParseUser.logIn(email, "secret1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings button lives on the home tab, so clicking before HomeFragment is attached
        // would find no view.
        waitUntil("home tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.container_main) instanceof HomeFragment);
        main.findViewById(R.id.iv_action_two).performClick();
        settingsIntent = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity must start settings for result with code 124, or later receiveResult calls
        // would not be handled.
        assertEquals(124, settingsIntent.requestCode);
        return Robolectric.buildActivity(SettingsActivity.class, settingsIntent.intent).setup().get();
    }

    /**
     * Idles first so posted work from the previous click has run, then clicks and builds the
     * started activity through setup; getNextStartedActivity returns null if the click started
     * nothing.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> type) {
        idle();
        from.findViewById(id).performClick();
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** The session's device now (live updates replace the instance). */
    private static Remi remi() {
        // Read fresh on every call: holding an earlier Remi would miss changes made to the
        // replacement instance.
        return SessionManager.getInstance().getCurrentRemiUser();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the newest dialog, so the last dialog shown must be a MaterialDialog or this throws
     * ClassCastException.
     */
    private static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(String text) {
        MaterialDialog input = dialog();
        input.getInputEditText().setText(text);
        input.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * A dialog's RecyclerView gets no layout pass in Robolectric, so without this measure and
     * layout at 800 by 1600 findViewHolderForAdapterPosition returns null and the click throws.
     * The position must fall within the rows that fit.
     */
    private static void pick(int position) {
        RecyclerView list = dialog().getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void click(Activity activity, int id) {
        idle();
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceEditsAreSavedAndShown() throws Exception {
        SettingsActivity settings = openSettings();
        // Each edit opens a dialog or picker. Positions are indexes into its list: gender 0 shows
        // "Girl" and saves genre 0, timezone 3 is TimeZone.getAvailableIDs()[3], colour 2 is saved
        // as [240,98,146].
        click(settings, R.id.ly_remi_name);
        type("Carol");
        click(settings, R.id.ly_remi_gender);
        pick(0);
        click(settings, R.id.ly_remi_timezone);
        pick(3);
        click(settings, R.id.ly_remi_background_color);
        pick(2);
        click(settings, R.id.iv_switch_hr_time);
        SeekBar minLight = settings.findViewById(R.id.sb_min_light);
        minLight.setProgress(30);
        // setProgress alone does not end a touch, so the stop-tracking callback, which saves
        // minLight, is called directly.
        shadowOf(minLight).getOnSeekBarChangeListener().onStopTrackingTouch(minLight);
        click(settings, R.id.ly_remi_birth);
        idle();
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DatePicker");
        // Selecting the day only stages it; the done button is what saves it.
        picker.onDayOfMonthSelected(2020, 4, 17);
        picker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();

        // The expected instant comes from HelperMethods.getDate with the same arguments, so the
        // test does not depend on how the month index is read.
        long birth = HelperMethods.getDate(2020, 4, 17).getTime();
        // All fields are checked in one poll because the edits may reach the server in any order.
        waitUntil("all edits on the server", () -> {
            JSONObject r = Backend.get("Remi", remiId);
            return r.has("birthDate") && Instant.parse(r.getJSONObject("birthDate").getString("iso")).toEpochMilli() == birth
                    && r.getString("name").equals("Carol") && r.getInt("genre") == 0 && r.optInt("minLight") == 30
                    && r.getString("timeZone").equals(TimeZone.getAvailableIDs()[3]) && r.optBoolean("hourFormat24")
                    && r.optJSONArray("backgroundColor") != null && r.getJSONArray("backgroundColor").toString().equals("[240,98,146]");
        });
        assertEquals("Carol", text(settings, R.id.tv_value_remi_name));
        assertEquals("Carol", text(settings, R.id.tv_header_remi_settings));
        assertEquals("Girl", text(settings, R.id.tv_value_remi_gender));
        assertEquals(TimeZone.getAvailableIDs()[3], text(settings, R.id.tv_value_remi_timezone));
        assertEquals(settings.getString(R.string.format_24h), text(settings, R.id.tv_value_hr_time));
        assertEquals(HelperMethods.dateNowToString(HelperMethods.getDate(2020, 4, 17)), text(settings, R.id.tv_value_remi_birth));
        // The session colour is the saved triple with full alpha: 240, 98, 146 are F0, 62, 92 in
        // hex, giving 0xFFF06292.
        assertEquals(0xFFF06292, SessionManager.getInstance().getBackgroundColor());

        click(settings, R.id.btn_validate);
        assertTrue(settings.isFinishing());
        // Robolectric does not route the finished activity's result, so MainActivity is given
        // RESULT_OK by hand, which should make it reload the devices.
        shadowOf(main).receiveResult(settingsIntent.intent, Activity.RESULT_OK, null);
        RecyclerView carousel = main.findViewById(R.id.rv_remi_carousel);
        waitUntil("new name in the carousel", () -> {
            // Rows off screen have no view holder and are skipped; the wait ends once any bound
            // row shows the new name.
            for (int i = 0; i < carousel.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder row = carousel.findViewHolderForAdapterPosition(i);
                if (row != null && "Carol".equals(((TextView) row.itemView.findViewById(R.id.tv_remi_id)).getText().toString())) return true;
            }
            return false;
        });
    }

    @Test
    public void accountEditsRefuseAnInvalidEmailAndSaveTheRest() throws Exception {
        SettingsActivity settings = openSettings();
        String before = ParseUser.getCurrentUser().getEmail();
        click(settings, R.id.ly_remi_email);
        // The address is refused in the dialog itself, which then shows the error text while the
        // displayed email stays unchanged.
        type("not-an-email");
        assertEquals(settings.getString(R.string.login_wrong_email), dialog().getContentView().getText().toString());
        assertEquals(before, text(settings, R.id.tv_value_remi_email));
        // The error dialog is closed so the next click opens a fresh input dialog.
        dialog().dismiss();

        String email = Backend.newEmail();
        click(settings, R.id.ly_remi_email);
        // Typed in upper case: the username must equal the address as newEmail returned it, while
        // the email field keeps the typed form.
        type(email.toUpperCase());
        // Toggles the temperature format; the poll expects tempFormat true and the label then
        // reads °F.
        click(settings, R.id.ly_format_temp);
        waitUntil("user saved", () -> {
            JSONObject user = Backend.rest("GET", "users/" + userId, null);
            return user.getString("username").equals(email) && user.getString("email").equals(email.toUpperCase()) && user.optBoolean("tempFormat");
        });
        assertEquals(email.toUpperCase(), text(settings, R.id.tv_value_remi_email));
        assertEquals("°F", text(settings, R.id.tv_value_format_temp));
    }

    @Test
    public void logoutEndsTheSessionAndOpensTheLoginScreen() throws Exception {
        SettingsActivity settings = openSettings();
        // A token is stored first so the empty string checked after logout shows the click cleared
        // it.
        HelperMethods.storeToken(settings, ParseUser.getCurrentUser());
        click(settings, R.id.btn_menu_logout);

        assertNull(ParseUser.getCurrentUser());
        assertEquals("", HelperMethods.getToken(settings));
        assertNull(SessionManager.getInstance().getCurrentRemiUser());
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Built after logout with no current user: the intro screen must not finish and send the
        // user elsewhere.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertFalse("the intro stays", intro.isFinishing());
    }

    @Test
    public void advancedSettingsSendTheDeviceCommandsAndTheLogsSwitch() throws Exception {
        // The config is written before settings open so the session reads SleepTrackingControl as
        // true; the wait below holds until that read has arrived.
        Backend.rest("PUT", "config", "{\"params\":{\"SleepTrackingControl\":true}}");
        SettingsActivity settings = openSettings();
        waitUntil("config read", () -> SessionManager.getInstance().sleepTrackingControl != null);
        AdvancedSettingsActivity advanced = open(settings, R.id.btn_advanced_settings, AdvancedSettingsActivity.class).get();
        click(advanced, R.id.iv_switch_enable_track);
        assertTrue(remi().getDontSendLogs());
        click(advanced, R.id.btn_reset_all_remi_network);
        // Commands are the name, a colon and digits; each new command replaces the previous one on
        // the device.
        assertTrue(remi().getCmd().matches("remove_network:\\d+"));
        waitUntil("toast", () -> advanced.getString(R.string.remi_deco).equals(ShadowToast.getTextOfLatestToast()));
        click(advanced, R.id.btn_erase_bluetooth);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(remi().getCmd().matches("erase_bt_flash:\\d+"));
        // The erase must be saved before the factory reset sets the next command on the same
        // object.
        waitUntil("erase saved", () -> !remi().isDirty());
        click(advanced, R.id.btn_factory_reset);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(remi().getCmd().matches("factory_rst:\\d+"));
        // Advanced settings finish about one second after a factory reset, returning action
        // factory_rst for the caller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(advanced.isFinishing());
        assertEquals("factory_rst", shadowOf(advanced).getResultIntent().getStringExtra("action"));
        // The logs flag from the first click only counts once the server has it and no local
        // change is pending.
        waitUntil("commands and logs flag saved", () -> !remi().isDirty() && Backend.get("Remi", remiId).optBoolean("dontSendLogs"));
    }

    @Test
    public void removeDeviceLeavesTheUsersDevicesAndMainActivityRefetches() throws Exception {
        SettingsActivity settings = openSettings();
        AdvancedSettingsActivity advanced = open(settings, R.id.btn_advanced_settings, AdvancedSettingsActivity.class).get();
        click(advanced, R.id.btn_remove_remi);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // After the confirmed removal the user's list holds only the first device and the removed
        // device's ACL is emptied.
        waitUntil("device left the user", () -> Backend.rest("GET", "users/" + userId, null).getJSONArray("remis").toString().equals("[\"" + kept + "\"]"));
        assertEquals("{}", Backend.get("Remi", remiId).getJSONObject("ACL").toString());
        waitUntil("advanced settings done", () -> {
            // Each poll moves the looper clock 200 ms so a delayed finish can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return advanced.isFinishing();
        });
        Intent result = shadowOf(advanced).getResultIntent();
        // The result is passed along by hand: advanced settings to settings, then settings' own
        // code and intent to MainActivity.
        shadowOf(settings).receiveResult(advanced.getIntent(), Activity.RESULT_OK, result);
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settingsIntent.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // MainActivity refetches; the session must then list only the kept device and make it
        // current.
        waitUntil("one device left", () -> SessionManager.getInstance().getRemiList().size() == 1
                && SessionManager.getInstance().getRemiList().get(0).getObjectId().equals(kept));
        assertEquals(kept, remi().getObjectId());
    }

    @Test
    public void calibrationRunsToItsEndOnceTheDeviceTakesTheCommand() throws Exception {
        CalibrationActivity calibration = open(openSettings(), R.id.ly_help_remi_not_light_on, CalibrationActivity.class).get();
        click(calibration, R.id.btn_start_calibration);
        assertTrue(remi().getCmd().matches("calibrate_light:\\d+"));
        waitUntil("command saved", () -> !remi().isDirty());
        // Each poll advances one second until the hidden start button shows the device took the
        // command, which the server then holds as an empty cmd.
        waitUntil("device cleared the command", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return calibration.findViewById(R.id.btn_start_calibration).getVisibility() == View.INVISIBLE;
        });
        assertEquals("", Backend.get("Remi", remiId).getString("cmd"));
        // Progress is checked after 41 more seconds, then 3 more are given for the screen to
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertTrue(((android.widget.ProgressBar) calibration.findViewById(R.id.progress_bar)).getProgress() >= 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(calibration.isFinishing());
    }

    @Test
    public void calibrationLeftWhileTheCommandIsPendingDoesNotStart() throws Exception {
        CalibrationActivity calibration = open(openSettings(), R.id.ly_help_remi_not_light_on, CalibrationActivity.class).get();
        click(calibration, R.id.btn_start_calibration);
        // Going back before the device answers must cancel the run.
        click(calibration, R.id.iv_back);
        waitUntil("command saved", () -> !remi().isDirty());
        waitUntil("device cleared the command", () -> Backend.get("Remi", remiId).getString("cmd").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A real pause lets callbacks from background threads reach the looper between the two
        // 4-second advances; the start button staying visible shows calibration never began.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.btn_start_calibration).getVisibility());
    }

    /** Opens the Wi-Fi checker from settings and waits for the reading, its label and the label's colour. */
    private static void checkRssi(SettingsActivity settings, int rssi, int label, int colour) {
        ActivityController<WifiCheckerActivity> controller = open(settings, R.id.btn_wifi_checker, WifiCheckerActivity.class);
        TextView value = controller.get().findViewById(R.id.tv_rssi_value);
        // Polls until the label ends with the reading in brackets, for example "(-60)".
        waitUntil("rssi " + rssi + " shown", () -> value.getText().toString().endsWith("(" + rssi + ")"));
        // The first foreground span colours the state word, so its colour is compared with the
        // expected resource.
        ForegroundColorSpan[] spans = ((Spanned) value.getText()).getSpans(0, value.length(), ForegroundColorSpan.class);
        assertEquals(settings.getResources().getColor(colour), spans[0].getForegroundColor());
        assertTrue(value.getText().toString().contains(settings.getString(label)));
        // The checker is paused and stopped before the next test.
        controller.pause().stop();
    }

    @Test
    public void wifiCheckerShowsTheReportedRssiInItsColour() throws Exception {
        checkRssi(openSettings(), -60, R.string.state_good, R.color.material_color_green_300);
    }

    @Test
    public void wifiCheckerShowsAnOfflineDeviceAsNotConnected() throws Exception {
        SettingsActivity settings = openSettings();
        // Written on the server after settings opened, so the checker must read the device again
        // to show -1 and not connected.
        Backend.rest("PUT", "classes/Remi/" + remiId, "{\"online\":false}");
        checkRssi(settings, -1, R.string.not_connected, R.color.material_color_red_300);
    }
}
