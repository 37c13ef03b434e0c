/*
 * Robolectric tests that drive the alarm and nap screens end to end against the Backend helper.
 * Each test seeds records, logs a user in and opens MainActivity's alarm tab. It then works the
 * settings and music-picker screens, building them with the intents the app itself started, and
 * checks both the list rows and the saved records. The helpers share per-test state: remi holds
 * the device created by device(), request holds the last intent for result, and built holds every
 * controller tearDown must close; settings() must run before giveBack(), which replies to request.
 */
package com.app.urbanhello;

import static com.app.urbanhello.Backend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.activities.main.alarm.MusicPickerActivity;
import com.app.urbanhello.activities.main.alarm.settings.EventSettingsActivity;
import com.app.urbanhello.adapters.AlarmItem;
import com.app.urbanhello.adapters.NapItem;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.MusicModel;
import com.parse.ParseUser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * objectId of the device that device() creates; event() and many assertions point at it, so
     * device() must run first.
     */
    private String remi;
    /**
     * Intent of the last settings launch, saved by settings() so giveBack() can return the result
     * against that same request.
     */
    private Intent request;
    private final java.util.List<ActivityController<?>> built = new java.util.ArrayList<>();

    @After
    public void tearDown() {
        // Drives each activity through pause, stop and destroy in the order the system uses, so
        // destroy-time cleanup runs before the next test.
        for (ActivityController<?> a : built) a.pause().stop().destroy();
        Backend.reset();
    }

    /** An activity built with the intent the app made; destroyed after the test as the system would. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so the returned
        // activity is already on screen.
        ActivityController<T> a = Robolectric.buildActivity(type, intent).setup();
        built.add(a);
        return a.get();
    }

    /** A logged-in user whose current device is online. */
    private void device() throws Exception {
        // hourFormat24 true is why the rows are expected in 24-hour text such as "07:05" and
        // "06:45".
        remi = Backend.create("Remi", "{\"name\":\"Alice\",\"online\":true,\"hourFormat24\":true}").getString("objectId");
        String email = Backend.newEmail();
        // The user lists the device in remis and points currentRemi at it, making it the session's
        // current device.
        Backend.createUser(email, "secret1", "\"remis\":[\"" + remi + "\"],\"currentRemi\":" + Backend.pointer("Remi", remi));
        ParseUser.logIn(email, "secret1");
    }

    private String event(String fields) throws Exception {
        // fields is a JSON member list without braces, e.g. "enabled":true; the remi pointer is
        // put first so the event belongs to this test's device.
        return Backend.create("Event", "{\"remi\":" + Backend.pointer("Remi", remi) + "," + fields + "}").getString("objectId");
    }

    /** MainActivity with the alarm tab open and its list loaded. */
    private MainActivity alarmTab(int rows) {
        MainActivity main = start(MainActivity.class, null);
        // Waits for the home tab's face list in the session before leaving that tab.
        waitUntil("home tab with the faces", () -> SessionManager.getInstance().getFaceList() != null);
        main.findViewById(R.id.ly_alarm).performClick();
        // rows must equal the number of records seeded for this device; the wait ends only when
        // the adapter holds exactly that many.
        waitUntil("alarm list", () -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == rows);
        return main;
    }

    private static RecyclerView list(Activity a) {
        // Alarms and naps share this RecyclerView; its adapter is swapped when the tab switches.
        return a.findViewById(R.id.rv_events);
    }

    /** The row's view once the list is laid out. */
    private static View row(RecyclerView rv, int position) {
        // Scrolling first brings that position into the laid-out range, so rows past the first
        // screen also get a holder.
        rv.scrollToPosition(position);
        // Measuring and laying out at a fixed 1080×2400 makes the RecyclerView bind its holders;
        // with no layout pass the lookup below finds no holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2400);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String alarm(View r) {
        // Builds "hour days checked musicVisible", e.g. "07:05 <weekdays text> true false" for an
        // enabled alarm with an empty music_path.
        return text(r, R.id.tv_hour) + " " + text(r, R.id.tv_days) + " " + ((CompoundButton) r.findViewById(R.id.sb_switch_off_on_alarm)).isChecked()
                + " " + (r.findViewById(R.id.iv_music_btn).getVisibility() == View.VISIBLE);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as dialogs or fragment
        // transactions, before the test looks at the screen.
        shadowOf(getMainLooper()).idle();
    }

    /** The settings screen the list just asked for, built with the intent it made. */
    private EventSettingsActivity settings(MainActivity main) {
        // peek leaves the intent queued; the get below removes it, so a later settings() call sees
        // only the next launch.
        waitUntil("settings requested", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Built with the list's own intent, so the screen gets exactly the extras the app put in
        // it.
        return start(EventSettingsActivity.class, request);
    }

    /** Validates and waits for the device's acknowledgement; hands the result back to the list. */
    private String validate(MainActivity main, EventSettingsActivity s) {
        click(s, R.id.iv_alarm_validate_btn);
        // The screen finishes only once saving completes; an unacknowledged save keeps it open, as
        // the fifteen-second test checks.
        waitUntil("device acknowledgement", s::isFinishing);
        return giveBack(main, s);
    }

    private String giveBack(MainActivity main, EventSettingsActivity s) {
        // Fails unless the screen set RESULT_OK before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        // Feeds the result into MainActivity's onActivityResult with the stored request, as the
        // system does after the screen closes.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        // The action extra is "add" after both creation and edits and "remove" after deletion, as
        // the tests assert.
        return result.getStringExtra("action");
    }

    private static void confirmDialog(String input) {
        // Takes the newest dialog as the MaterialDialog just opened; a null input leaves dialogs
        // without a text field untouched.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (input != null) d.getInputEditText().setText(input);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Sets the time in the open time dialog and presses its OK button. */
    private static void pickTime(android.support.v4.app.FragmentActivity s, int hour, int minute) {
        // Idles first so the time dialog fragment shown by the preceding click is attached.
        shadowOf(getMainLooper()).idle();
        // Takes the first DialogFragment in the support manager, so only one may be open.
        Fragment f = s.getSupportFragmentManager().getFragments().stream().filter(x -> x instanceof DialogFragment).findFirst().get();
        ViewGroup root = (ViewGroup) f.getView();
        // Relies on the dialog's layout: child 0 is the TimePicker and child 1 is the OK button.
        TimePicker picker = (TimePicker) root.getChildAt(0);
        // Durations are entered the same way: pickTime(s, 0, 20) gives a 20-minute nap saved as
        // [0,20].
        picker.setHour(hour);
        picker.setMinute(minute);
        root.getChildAt(1).performClick();
    }

    /**
     * Seeds two alarms out of time order, an event on another device and one nap; the tab must
     * show only this device's two alarms, 07:05 before 09:30.
     */
    @Test
    public void listShowsTheDeviceAlarmsSortedByTimeAndTheNapList() throws Exception {
        device();
        // This music_path is why this row's music icon is expected to be visible; the next event's
        // empty path hides it.
        event("\"event_time\":[9,30],\"enabled\":false,\"name\":\"Late\",\"recurrence\":[0,0,0,0,0,1,1],\"music_path\":\"../.WakeUpSounds/birds.mp3\",\"cmd\":15");
        event("\"event_time\":[7,5],\"enabled\":true,\"recurrence\":[1,1,1,1,1,0,0],\"music_path\":\"\",\"cmd\":15");
        // An event on another device, which must not be listed: the tab waits for exactly 2 rows.
        String other = Backend.create("Remi", "{\"name\":\"Other\"}").getString("objectId");
        Backend.create("Event", "{\"remi\":" + Backend.pointer("Remi", other) + ",\"event_time\":[6,0]}");
        Backend.create("Nap", "{\"remi\":" + Backend.pointer("Remi", remi) + ",\"name\":\"Siesta\",\"duration\":[1,15]}");
        MainActivity main = alarmTab(2);

        // time, days and name, enabled switch, music icon shown
        assertEquals("07:05 " + main.getString(R.string.alarm_all_the_week) + " true false", alarm(row(list(main), 0)));
        // A named alarm shows "Late, " before its days; weekend-only recurrence [0,0,0,0,0,1,1]
        // gives the weekend text, and enabled false unchecks the switch.
        assertEquals("09:30 Late, " + main.getString(R.string.alarm_only_week_end) + " false true", alarm(row(list(main), 1)));

        // icon_switch flips the tab to nap mode; the wait checks both the session flag and the
        // single nap row.
        click(main, R.id.icon_switch);
        waitUntil("nap list", () -> list(main).getAdapter().getItemCount() == 1 && SessionManager.getInstance().isNapMode());
        assertEquals("Siesta", text(row(list(main), 0), R.id.tv_name));
    }

    /**
     * Loads an empty alarm list, switches to naps and back, then adds an event the list has not
     * loaded, so only a refresh can show it.
     */
    @Test
    public void pullToRefreshBackOnTheAlarmsReloadsThemAndStopsTheSpinner() throws Exception {
        device();
        MainActivity main = alarmTab(0);
        // The same adapter instance must come back after the round trip through the nap list.
        Object alarms = list(main).getAdapter();
        click(main, R.id.icon_switch);
        waitUntil("nap list", () -> list(main).getAdapter() != alarms);
        click(main, R.id.icon_switch);
        waitUntil("alarm list again", () -> list(main).getAdapter() == alarms);
        event("\"event_time\":[7,5],\"enabled\":true");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        // The refresh listener is private in SwipeRefreshLayout, so reflection reads it to start
        // the refresh without a touch gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true); // as the pull gesture does before it calls the listener
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh must both list the new alarm and clear the refreshing state.
        waitUntil("alarm listed, spinner stopped", () -> list(main).getAdapter().getItemCount() == 1 && !swipe.isRefreshing());
    }

    /** The session's music model of that sound, once the music picker has loaded it. */
    private static MusicModel soundModel(String sound) {
        // Matches by the sound's name; models without a sound are skipped.
        java.util.function.Predicate<MusicModel> named = m -> m.getSound() != null && sound.equals(m.getSound().getName());
        // The model list fills after the picker opens, so this waits for the sound to appear in
        // it.
        waitUntil("sounds", () -> SessionManager.getInstance().getMusicModelList().stream().anyMatch(named));
        return SessionManager.getInstance().getMusicModelList().stream().filter(named).findFirst().get();
    }

    @Test
    public void createdAlarmIsSavedWithItsSettingsAndListed() throws Exception {
        // A face with an uploaded icon file, so the face dialog has at least one face with an icon
        // to pick.
        Backend.create("Face", "{\"index\":0,\"icon\":" + Backend.rest("POST", "files/icon.png", "png").put("__type", "File") + "}");
        // nanoTime makes the sound name unique, so matching by name finds this test's sound and
        // not one left by another test.
        String sound = "birds" + System.nanoTime();
        Backend.create("Sounds", "{\"name\":\"" + sound + "\",\"type\":1}");
        device();
        MainActivity main = alarmTab(0);

        // iv_action_two is the add button; with 13 alarms it shows the limit message instead.
        click(main, R.id.iv_action_two);
        EventSettingsActivity s = settings(main);
        click(s, R.id.ly_alarm_clock);
        pickTime(s, 6, 45);
        RecyclerView days = s.findViewById(R.id.rv_day_picker);
        // Days 0 and 2 are toggled, saved below as recurrence [1,0,1,0,0,0,0].
        row(days, 0).performClick();
        row(days, 2).performClick();
        click(s, R.id.ly_alarm_message);
        confirmDialog("Wake up");
        click(s, R.id.ly_alarm_face);
        // The face dialog sits in the framework FragmentManager under the tag alarmFaceDialog, not
        // in the support one.
        RecyclerView faces = s.getFragmentManager().findFragmentByTag("alarmFaceDialog").getView().findViewById(R.id.rv);
        java.util.List<com.app.urbanhello.models.Face> all = SessionManager.getInstance().getFaceList();
        // picked is the first face with an icon; its position in the session list is used as the
        // row index in the dialog.
        int picked = all.indexOf(all.stream().filter(f -> f.getIcon() != null).findFirst().get());
        row(faces, picked).performClick();
        click(s, R.id.ly_alarm_music);
        // The music row uses a plain startActivity, so its intent is read with
        // getNextStartedActivity.
        MusicPickerActivity picker = start(MusicPickerActivity.class, shadowOf(s).getNextStartedActivity());
        picker.setMusic(soundModel(sound));
        ((CompoundButton) picker.findViewById(R.id.switch_play_once)).setChecked(false);
        click(picker, R.id.ly_time);
        // A 0:30 play time is saved as length_min 30.
        pickTime(picker, 0, 30);
        ((SeekBar) picker.findViewById(R.id.sb_volume)).setProgress(60);
        click(picker, R.id.iv_alarm_validate_btn);
        SeekBar light = s.findViewById(R.id.sb_alarm_luminosity);
        light.setProgress(40);
        // setProgress alone does not call onStopTrackingTouch, which ends a finger drag; this call
        // imitates lifting the finger.
        shadowOf(light).getOnSeekBarChangeListener().onStopTrackingTouch(light);
        ((CompoundButton) s.findViewById(R.id.switch_wifi_enable)).setChecked(false);

        assertEquals("add", validate(main, s));
        waitUntil("alarm listed", () -> list(main).getAdapter().getItemCount() == 1);
        JSONObject saved = Backend.get("Event", ((AlarmItem) item(main)).getEvent().getObjectId());
        // Expected values traced from the steps: time [6,45], days 0 and 2, message Wake up, the
        // sound's file under ../.WakeUpSounds, 30 minutes, volume 60, brightness 40, cmd 14,
        // enabled true.
        assertEquals("[6,45] [1,0,1,0,0,0,0] Wake up ../.WakeUpSounds/" + sound + ".mp3 30 60 40 14 true", fields(saved,
                "event_time", "recurrence", "name", "music_path", "length_min", "volume", "brightness", "cmd", "enabled"));
        // Joins both pointer ids to check the face and the device in one assertion.
        assertEquals(all.get(picked).getObjectId() + remi, saved.getJSONObject("face").getString("objectId") + saved.getJSONObject("remi").getString("objectId"));
        assertEquals("06:45", text(row(list(main), 0), R.id.tv_hour));
    }

    /**
     * Recreating the settings screen while its face dialog is open must leave the rebuilt dialog
     * with the full face list.
     */
    @Test
    public void faceDialogRebuiltByARotationListsTheFaces() throws Exception {
        Backend.create("Face", "{\"index\":0,\"icon\":" + Backend.rest("POST", "files/icon.png", "png").put("__type", "File") + "}");
        device();
        MainActivity main = alarmTab(0);
        click(main, R.id.iv_action_two);
        waitUntil("settings requested", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Built directly instead of through start() because recreate() needs the controller; it
        // still goes into built for tearDown.
        ActivityController<EventSettingsActivity> s = Robolectric.buildActivity(EventSettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        built.add(s);
        click(s.get(), R.id.ly_alarm_face);
        // recreate() destroys and rebuilds the activity as a rotation does; s.get() then returns
        // the new instance.
        s.recreate();
        shadowOf(getMainLooper()).idle();
        RecyclerView faces = s.get().getFragmentManager().findFragmentByTag("alarmFaceDialog").getView().findViewById(R.id.rv);
        assertEquals(SessionManager.getInstance().getFaceList().size(), faces.getAdapter().getItemCount());
    }

    @Test
    public void alarmIsEditedDisabledAndDeletedAfterConfirmation() throws Exception {
        device();
        // An enabled alarm named Old at 07:00 with no recurrence and no music.
        String id = event("\"event_time\":[7,0],\"enabled\":true,\"name\":\"Old\",\"cmd\":15");
        MainActivity main = alarmTab(1);
        row(list(main), 0).performClick();
        EventSettingsActivity s = settings(main);
        assertEquals("Old", text(s.getWindow().getDecorView(), R.id.tv_alarm_name));
        click(s, R.id.ly_alarm_clock);
        pickTime(s, 7, 20);
        ((CompoundButton) s.findViewById(R.id.switch_alarm_enable)).setChecked(false);

        assertEquals("add", validate(main, s));
        assertEquals("false [7,20] Old", fields(Backend.get("Event", id), "enabled", "event_time", "name"));
        // After disabling, the row reads 07:20, the name, the never text for an empty recurrence,
        // switch off and no music icon.
        waitUntil("row disabled", () -> alarm(row(list(main), 0)).equals("07:20 Old, " + main.getString(R.string.alarm_never) + " false false"));
        // The edit replaced the row instead of adding one.
        assertEquals(1, list(main).getAdapter().getItemCount());

        row(list(main), 0).performClick();
        s = settings(main);
        click(s, R.id.btn_delete_alarm);
        // null input: the delete confirmation has no text to fill.
        confirmDialog(null);
        waitUntil("deleted", s::isFinishing);
        assertEquals("remove", giveBack(main, s));
        // Fetching the deleted event yields error code 101, Parse's object-not-found code, instead
        // of the record.
        assertEquals(101, Backend.get("Event", id).getInt("code"));
        waitUntil("list empty", () -> list(main).getAdapter().getItemCount() == 0);
    }

    private static Object item(Activity a) {
        // Treats the list adapter as a FastItemAdapter and returns its item at position 0.
        return ((com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<?>) list(a).getAdapter()).getAdapterItem(0);
    }

    private static String fields(JSONObject o, String... keys) throws Exception {
        StringBuilder b = new StringBuilder();
        // Values are joined with single spaces and JSON arrays print compactly, e.g. [6,45]; a
        // missing key makes o.get throw.
        for (String k : keys) b.append(b.length() > 0 ? " " : "").append(o.get(k));
        return b.toString();
    }

    private static String snackbar(Activity a) {
        shadowOf(getMainLooper()).idle();
        // Reads the design library's Snackbar text after idling, so the Snackbar has been shown.
        return ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private static MainActivity napTab(MainActivity main, int rows) {
        click(main, R.id.icon_switch);
        // Waits for both nap mode and the given number of nap rows.
        waitUntil("nap list", () -> SessionManager.getInstance().isNapMode() && list(main).getAdapter() != null
                && list(main).getAdapter().getItemCount() == rows);
        return main;
    }

    /**
     * A nap with no duration must be refused with a snackbar and the screen must stay open; with a
     * duration it is saved for this device.
     */
    @Test
    public void napWithoutDurationIsRefusedAndOneWithADurationIsCreated() throws Exception {
        device();
        MainActivity main = napTab(alarmTab(0), 0);
        click(main, R.id.iv_action_two);
        EventSettingsActivity s = settings(main);
        click(s, R.id.iv_alarm_validate_btn);
        assertEquals(s.getString(R.string.nap_error_duration), snackbar(s));
        assertFalse(s.isFinishing());

        click(s, R.id.ly_nap_duration);
        pickTime(s, 0, 20);
        click(s, R.id.ly_nap_message);
        confirmDialog("Siesta");
        assertEquals("add", validate(main, s));
        waitUntil("nap listed", () -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("Siesta", text(row(list(main), 0), R.id.tv_name));
        JSONObject saved = Backend.get("Nap", ((NapItem) item(main)).getNap().getObjectId());
        // Checks duration, name and the device pointer in one assertion.
        assertEquals("[0,20] Siesta " + remi, fields(saved, "duration", "name") + " " + saved.getJSONObject("remi").getString("objectId"));
    }

    @Test
    public void napIsEditedAndDeletedAfterConfirmation() throws Exception {
        device();
        // A nap of 0:10 named Short.
        String id = Backend.create("Nap", "{\"remi\":" + Backend.pointer("Remi", remi) + ",\"name\":\"Short\",\"duration\":[0,10]}").getString("objectId");
        MainActivity main = napTab(alarmTab(0), 1);
        row(list(main), 0).performClick();
        EventSettingsActivity s = settings(main);
        click(s, R.id.ly_nap_duration);
        // Editing the duration to 1:05 saves [1,5]; the name stays Short.
        pickTime(s, 1, 5);
        assertEquals("add", validate(main, s));
        assertEquals("[1,5] Short", fields(Backend.get("Nap", id), "duration", "name"));

        row(list(main), 0).performClick();
        s = settings(main);
        click(s, R.id.btn_delete_nap);
        confirmDialog(null);
        waitUntil("deleted", s::isFinishing);
        assertEquals("remove", giveBack(main, s));
        assertEquals(101, Backend.get("Nap", id).getInt("code"));
        waitUntil("list empty", () -> list(main).getAdapter().getItemCount() == 0);
        // The nap fragment is fetched before the settings screen is destroyed, for the EventBus
        // check that follows.
        Fragment nap = s.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Removes the settings controller from built before destroying it, so tearDown does not
        // destroy it a second time.
        built.remove(built.size() - 1).pause().stop().destroy();
        // Destroying the screen must unregister the nap fragment from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(nap));
    }

    /** Opens the music picker from the settings screen's music row. */
    private MusicPickerActivity picker(EventSettingsActivity s, int row) {
        click(s, row);
        return start(MusicPickerActivity.class, shadowOf(s).getNextStartedActivity());
    }

    private static void pickRandom(MusicPickerActivity picker) {
        ((CompoundButton) picker.findViewById(R.id.switch_random)).setChecked(true);
        click(picker, R.id.iv_alarm_validate_btn);
    }

    private static boolean randomOn(MusicPickerActivity picker) {
        return ((CompoundButton) picker.findViewById(R.id.switch_random)).isChecked();
    }

    /**
     * Random music must show the random label, save as music_path random_ and still be selected
     * when the alarm is reopened.
     */
    @Test
    public void alarmWithRandomMusicIsSavedReadBackAndReopensThePickerOnRandom() throws Exception {
        device();
        MainActivity main = alarmTab(0);
        click(main, R.id.iv_action_two);
        EventSettingsActivity s = settings(main);
        // Expected label: action_random followed by my_music in parentheses, with no space between
        // them.
        String random = s.getString(R.string.action_random) + "(" + s.getString(R.string.my_music) + ")";
        pickRandom(picker(s, R.id.ly_alarm_music));
        assertEquals(random, text(s.getWindow().getDecorView(), R.id.tv_alarm_music_name));
        assertEquals("add", validate(main, s));
        waitUntil("alarm listed", () -> list(main).getAdapter().getItemCount() == 1);
        // Random music is saved as the bare path random_.
        assertEquals("random_", Backend.get("Event", ((AlarmItem) item(main)).getEvent().getObjectId()).getString("music_path"));

        row(list(main), 0).performClick();
        s = settings(main);
        assertEquals(random, text(s.getWindow().getDecorView(), R.id.tv_alarm_music_name));
        // Reopening the picker from the edited alarm must show the random switch already on.
        assertTrue(randomOn(picker(s, R.id.ly_alarm_music)));
    }

    /**
     * Switching random on and then off must save the picked sound and leave its model's name
     * unchanged.
     */
    @Test
    public void randomSwitchedOffAgainSavesThePickedSoundAndLeavesItsModel() throws Exception {
        String sound = "birds" + System.nanoTime();
        Backend.create("Sounds", "{\"name\":\"" + sound + "\",\"type\":1}");
        device();
        MainActivity main = alarmTab(0);
        click(main, R.id.iv_action_two);
        EventSettingsActivity s = settings(main);
        MusicPickerActivity picker = picker(s, R.id.ly_alarm_music);
        MusicModel picked = soundModel(sound);
        picker.setMusic(picked);
        ((CompoundButton) picker.findViewById(R.id.switch_random)).setChecked(true);
        // Turning random on must not rename the picked model.
        assertEquals(sound, picked.getName());
        ((CompoundButton) picker.findViewById(R.id.switch_random)).setChecked(false);
        click(picker, R.id.iv_alarm_validate_btn);
        assertEquals("add", validate(main, s));
        waitUntil("alarm listed", () -> list(main).getAdapter().getItemCount() == 1);
        // With random off again, the saved path is the picked sound's file under ../.WakeUpSounds.
        assertEquals("../.WakeUpSounds/" + sound + ".mp3", Backend.get("Event", ((AlarmItem) item(main)).getEvent().getObjectId()).getString("music_path"));
    }

    @Test
    public void napWithRandomStartAndATrackAtTheEndIsSavedAndLabelled() throws Exception {
        device();
        // A device track with path Music and file drums.mp3, tied to the device through the REMI
        // pointer.
        Backend.create("Music", "{\"REMI\":" + Backend.pointer("Remi", remi) + ",\"path\":\"Music\",\"name\":\"drums.mp3\"}");
        MainActivity main = napTab(alarmTab(0), 0);
        click(main, R.id.iv_action_two);
        EventSettingsActivity s = settings(main);
        click(s, R.id.ly_nap_duration);
        pickTime(s, 0, 20);
        pickRandom(picker(s, R.id.ly_nap_music_start));
        MusicPickerActivity end = picker(s, R.id.ly_nap_music_end);
        // Device tracks are the models whose getMusic() is set; this waits for this track to load.
        waitUntil("the device's track", () -> SessionManager.getInstance().getMusicModelList().stream().anyMatch(m -> m.getMusic() != null));
        // Sets the device track as the end music; with one Music record that is drums.
        for (MusicModel m : SessionManager.getInstance().getMusicModelList())
            if (m.getMusic() != null) end.setMusic(m);
        click(end, R.id.iv_alarm_validate_btn);
        View screen = s.getWindow().getDecorView();
        assertEquals(s.getString(R.string.action_random) + "(" + s.getString(R.string.my_music) + ")", text(screen, R.id.tv_nap_music_name_start));
        // The end label drops the .mp3 extension.
        assertEquals("drums", text(screen, R.id.tv_nap_music_name_end));
        // Reopening the start picker still shows random on.
        assertTrue(randomOn(picker(s, R.id.ly_nap_music_start)));

        assertEquals("add", validate(main, s));
        waitUntil("nap listed", () -> list(main).getAdapter().getItemCount() == 1);
        // The start is saved as random_ and the end as path and file name joined by a slash.
        assertEquals("random_ Music/drums.mp3", fields(Backend.get("Nap", ((NapItem) item(main)).getNap().getObjectId()), "musicPathStart", "musicPathEnd"));
    }

    @Test
    public void thirteenAlarmsShowTheLimitMessageInsteadOfTheSettings() throws Exception {
        device();
        // 13 enabled alarms at hours 0 through 12.
        for (int i = 0; i < 13; i++) event("\"event_time\":[" + i + ",0],\"enabled\":true");
        MainActivity main = alarmTab(13);
        click(main, R.id.iv_action_two);
        assertEquals(main.getString(R.string.alert_limit_event), snackbar(main));
        // No settings screen is started when the limit is reached.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void unacknowledgedSaveWarnsAfterFifteenSecondsAndALateAcknowledgementIsIgnored() throws Exception {
        device();
        MainActivity main = alarmTab(0);
        click(main, R.id.iv_action_two);
        EventSettingsActivity s = settings(main);
        click(s, R.id.iv_alarm_validate_btn);
        // Advances the main looper's clock by 15 s without an acknowledgement, which runs the
        // timeout that shows the not-saved dialog.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        assertEquals(s.getString(R.string.error_event_not_saved), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_content));
        // Waits until the device record gains eventSaved, an acknowledgement that arrives only
        // after the timeout.
        waitUntil("late acknowledgement", () -> Backend.get("Remi", remi).has("eventSaved"));
        // Gives any callback for that late acknowledgement a second to arrive before the looper
        // runs it.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        // The late acknowledgement must not close the screen once the timeout has fired.
        assertFalse(s.isFinishing());
    }
}
