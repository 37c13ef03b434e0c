/*
 * Drives the device setup and saved-network screens end to end under Robolectric, with a
 * BleDeviceStandIn answering the app's commands and a test backend holding users and device
 * records. Each test logs in a fresh backend user and walks the screens by clicking views and
 * filling dialogs. It then checks two things: the JSON messages the device got, in the order of
 * device.received, and the records the backend now holds. The before-method grants Bluetooth LE
 * support, the Bluetooth and location permissions and high-accuracy location, then fills the
 * device's in-range networks. The after-method turns the device off, clears the BleManager
 * singleton and resets the backend so the next test starts clean.
 */
package com.app.urbanhello;

import static com.app.urbanhello.Backend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ble.BleDeviceStandIn;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.activities.ActivityNewSetup;
import com.app.urbanhello.activities.NetworkManagerActivity;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.fragments.setupRemi.AskUserVersionFragment;
import com.app.urbanhello.fragments.main.HomeFragment;
import com.app.urbanhello.fragments.setupRemi.FragmentSetupFinalization;
import com.app.urbanhello.fragments.setupRemi.FragmentSetupHelp;
import com.app.urbanhello.managers.BleManager;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.utils.HelperMethods;
import com.parse.ParseUser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    /**
     * The Robolectric application, used for the package manager, permission and settings shadows
     * and to build the device.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BleDeviceStandIn device;

    @Before
    public void phoneAndDevice() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        device = new BleDeviceStandIn(app);
        // The password holds a double quote so that the tests can check its JSON escaping;
        // wifiList waits for exactly these two networks, so adding an entry here changes what it
        // waits for.
        device.inRange.put("Home", "s3cret\"pw");
        // An empty password models an open network.
        device.inRange.put("Guest", "");
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // The device is switched off before the singleton is cleared and the backend reset.
        device.off();
        // Setting the static field to null means the next test gets a newly created BleManager
        // rather than this test's instance.
        Field manager = BleManager.class.getDeclaredField("_instance");
        manager.setAccessible(true);
        manager.set(null, null);
        Backend.reset();
    }

    /** What the app's event subscribers threw (the bus logs it and goes on). */
    private final List<Throwable> subscriberFailures = new ArrayList<>();

    @Subscribe
    public void onSubscriberFailure(SubscriberExceptionEvent event) {
        // Filled only while a test has registered this object on the default bus.
        subscriberFailures.add(event.throwable);
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, so callbacks posted with a delay of up to that many
        // seconds run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A new user without device opens the app; the setup MainActivity starts for result 123, at its Wi-Fi list. */
    private ActivityNewSetup setupFromMain(MainActivity[] main) throws Exception {
        // A fresh email per call keeps each test on its own user; null extra fields give a user
        // with no devices, which is what makes MainActivity start the setup.
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", null);
        ParseUser.logIn(email, "secret1");
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main[0]);
        // The setup start comes after setup() returns, so it is awaited; peek leaves it queued for
        // the get that follows.
        waitUntil("setup started", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        // The same 123 comes back as the result code once setup finishes.
        assertEquals(123, next.requestCode);
        // The setup activity is built from the captured intent so it gets the extras MainActivity
        // put there.
        ActivityNewSetup setup = Robolectric.buildActivity(ActivityNewSetup.class, next.intent).setup().get();
        // btn_start starts the pairing that ends at the Wi-Fi list.
        setup.findViewById(R.id.btn_start).performClick();
        return setup;
    }

    private static RecyclerView wifiList(ActivityNewSetup setup) {
        waitUntil("Wi-Fi list", () -> {
            RecyclerView list = setup.findViewById(R.id.rv_wifi_hotspot);
            // The count of 2 is the two in-range networks from phoneAndDevice.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
        // Looked up again because the lambda's variable is local to it.
        return setup.findViewById(R.id.rv_wifi_hotspot);
    }

    private static String clickRow(RecyclerView list, int row) {
        // With no real window the list has no size; without this measure and layout no view holder
        // exists and the next lookup returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        item.performClick();
        // The name on the clicked row lets callers check which network was picked.
        return ((TextView) item.findViewById(R.id.tv_wifi_name)).getText().toString();
    }

    /** Picks the first network shown, which must be the given one, and submits the password. */
    private static void choose(RecyclerView list, String ssid, String password) {
        assertEquals(ssid, clickRow(list, 0));
        // The row click opens the password dialog, which is the latest dialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void setupRunsFromMainScreenToTheNewDevice() throws Exception {
        // A one-slot array lets setupFromMain hand back the MainActivity it created.
        MainActivity[] main = new MainActivity[1];
        ActivityNewSetup setup = setupFromMain(main);
        RecyclerView list = wifiList(setup);
        choose(list, "Home", "s3cret\"pw");
        // Both conditions are needed: the pairing key comes from the device, and the fragment
        // switch comes from the app.
        waitUntil("audio key received", () -> device.pairingKey != null && setup.getMFragment() instanceof FragmentSetupFinalization);
        // Message 2 carries the Wi-Fi credentials; the quote in the password arrives escaped as a
        // backslash-quote inside the JSON string.
        assertEquals("{\"wlan_connection\":{\"ssid\":\"Home\",\"passphrase\":\"s3cret\\\"pw\"}}", device.received.get(2));
        // Message 3 is the pairing message, with the user's objectId and a session token different
        // from the one the app is logged in with.
        JSONObject pairing = new JSONObject(device.received.get(3)).getJSONObject("pairing");
        assertEquals(ParseUser.getCurrentUser().getObjectId(), pairing.getString("objectId"));
        assertNotEquals(ParseUser.getCurrentUser().getSessionToken(), pairing.getString("session_token"));

        // Runs the delayed step that leads to the device form.
        idleFor(3);
        waitUntil("form shown", () -> setup.findViewById(R.id.btn_submit).getVisibility() == View.VISIBLE);
        ((EditText) setup.findViewById(R.id.et_child_name)).setText("Lucie");
        // The girl radio button is what the genre value 0 checked below comes from.
        setup.findViewById(R.id.rb_girl).performClick();
        setup.findViewById(R.id.btn_submit).performClick();
        String user = ParseUser.getCurrentUser().getObjectId();
        // The user's currentRemi is the last field awaited, so the device record is read only
        // after this.
        waitUntil("user saved", () -> Backend.get("_User", user).has("currentRemi"));
        JSONObject remi = Backend.get("Remi", device.objectId);
        assertEquals("Lucie", remi.getString("name"));
        assertEquals(0, remi.getInt("genre"));
        // The device record and the user both get the phone's default time zone ID.
        assertEquals(TimeZone.getDefault().getID(), remi.getString("timeZone"));
        JSONObject saved = Backend.get("_User", user);
        // The remis array holds only the new device's id, as a string.
        assertEquals("[\"" + device.objectId + "\"]", saved.getJSONArray("remis").toString());
        assertEquals(device.objectId, saved.getJSONObject("currentRemi").getString("objectId"));
        assertEquals(TimeZone.getDefault().getID(), saved.getString("timezone"));

        // Runs the delayed finish of the setup screen.
        idleFor(7);
        assertTrue(setup.isFinishing());
        assertEquals(123, shadowOf(setup).getResultCode());
        // Delivers the setup result to MainActivity with request code 123, which makes it load the
        // new device as current.
        shadowOf(main[0]).receiveResult(new Intent(main[0], ActivityNewSetup.class), 123, null);
        waitUntil("new device current", () -> SessionManager.getInstance().getCurrentRemiUser() != null
                && device.objectId.equals(SessionManager.getInstance().getCurrentRemiUser().getObjectId()));
        // The stored audio call key is the device's pairing key in Base64 without line breaks.
        assertEquals(Base64.encodeToString(device.pairingKey, Base64.NO_WRAP), HelperMethods.getAudioCallKey(app));
    }

    @Test
    public void secondDeviceOnAHiddenNetworkBecomesTheCurrentOne() throws Exception {
        // An existing device record that the user owns and has as current, so setup adds a second
        // one.
        String old = Backend.create("Remi", "{\"name\":\"Old\"}").getString("objectId");
        String email = Backend.newEmail();
        // The third argument is raw JSON fields put into the user body; pointer builds the pointer
        // value for currentRemi.
        String user = Backend.createUser(email, "secret1", "\"remis\":[\"" + old + "\"],\"currentRemi\":" + Backend.pointer("Remi", old)).getString("objectId");
        ParseUser.logIn(email, "secret1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("home tab", () -> main.get().getSupportFragmentManager().findFragmentById(R.id.container_main) instanceof HomeFragment);
        // The home tab's action icon starts setup for a result; its intent is kept to build the
        // setup screen and later to deliver the result.
        main.get().findViewById(R.id.iv_action_one).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Pausing and stopping stands for leaving the main screen while setup runs.
        main.pause().stop();
        ActivityNewSetup setup = Robolectric.buildActivity(ActivityNewSetup.class, request).setup().get();
        setup.findViewById(R.id.btn_start).performClick();
        wifiList(setup);

        // Added only after the list loaded, so the network has to be typed in by hand.
        device.inRange.put("Attic", "pw 1"); // not in the list the device sent
        // This opens a dialog for the network name and then one for its password; the loop fills
        // whichever dialog is latest, in that order.
        setup.findViewById(R.id.tv_wifi_not_found).performClick();
        for (String typed : new String[]{"Attic", "pw 1"}) {
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.getInputEditText().setText(typed);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
        waitUntil("audio key received", () -> device.pairingKey != null && setup.getMFragment() instanceof FragmentSetupFinalization);
        // The typed name and password reach the device as typed, space included.
        assertEquals("{\"wlan_connection\":{\"ssid\":\"Attic\",\"passphrase\":\"pw 1\"}}", device.received.get(2));
        idleFor(3);
        waitUntil("form shown", () -> setup.findViewById(R.id.btn_submit).getVisibility() == View.VISIBLE);
        ((EditText) setup.findViewById(R.id.et_child_name)).setText("New");
        // No gender is chosen here, so the form is submitted with just a name.
        setup.findViewById(R.id.btn_submit).performClick();
        // Two entries means the old device plus the new one.
        waitUntil("user saved", () -> Backend.get("_User", user).getJSONArray("remis").length() == 2);
        idleFor(7);
        assertTrue(setup.isFinishing());

        // back on the main screen: its result comes before the home tab resumes
        main.restart();
        // The result is delivered between restart and resume so it is handled before the home tab
        // comes back.
        shadowOf(main.get()).receiveResult(request, 123, null);
        main.resume();
        waitUntil("both devices listed", () -> SessionManager.getInstance().getRemiList().size() == 2);
        // The new device has to be current both in the session and on the server.
        waitUntil("new device current on the screen and the server", () -> device.objectId.equals(SessionManager.getInstance().getCurrentRemiUser().getObjectId())
                && device.objectId.equals(Backend.get("_User", user).getJSONObject("currentRemi").getString("objectId")));
    }

    @Test
    public void oldFirmwareAsksTheVersionAndWrongPasswordShowsTheListAgain() throws Exception {
        // With version set to -10 the setup shows AskUserVersionFragment before the Wi-Fi list, as
        // the next wait requires.
        device.version = -10;
        ActivityNewSetup setup = setupFromMain(new MainActivity[1]);
        // The null check waits until the fragment's view is inflated, not just attached.
        waitUntil("version question", () -> setup.getMFragment() instanceof AskUserVersionFragment && setup.findViewById(R.id.etNumber1) != null);
        ((EditText) setup.findViewById(R.id.etNumber1)).setText("1");
        ((EditText) setup.findViewById(R.id.etNumber2)).setText("5");
        ((EditText) setup.findViewById(R.id.etNumber3)).setText("3");
        // btnYes submits the typed version 1, 5, 3.
        setup.findViewById(R.id.btnYes).performClick();

        RecyclerView list = wifiList(setup);
        // The scan fragment instance is kept so the test can check later that it was replaced.
        Object scanScreen = setup.getMFragment();
        // This password differs from the one the device holds for Home, so the connection is
        // refused.
        choose(list, "Home", "wrong");
        waitUntil("error shown", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().equals(setup.getString(R.string.wrong_wif_password)));
        // A new fragment instance, not the same one, is shown after the error.
        assertNotEquals(scanScreen, setup.getMFragment());
        wifiList(setup);
        // The last message sent is a new scan request.
        assertEquals("{\"scan\":0}", device.received.get(device.received.size() - 1));
    }

    @Test
    public void aDoubleTapOnStartPairsOnce() throws Exception {
        // Registering records what the app's subscribers throw; comparing the list's text to an
        // empty list puts any failure messages in the assertion output.
        EventBus.getDefault().register(this);
        ActivityNewSetup setup = setupFromMain(new MainActivity[1]);
        setup.findViewById(R.id.btn_start).performClick(); // before the first tap's screen: that one goes to the back stack
        wifiList(setup);
        assertEquals("[]", subscriberFailures.toString());
    }

    @Test
    public void helpOpensOnTheFirstTap() throws Exception {
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", null);
        ParseUser.logIn(email, "secret1");
        // Built without an intent and without going through MainActivity.
        ActivityNewSetup setup = Robolectric.buildActivity(ActivityNewSetup.class).setup().get();
        setup.findViewById(R.id.btn_help).performClick();
        // Checked right after the click with no wait, so the help fragment has to be set
        // synchronously by the first tap.
        assertTrue(setup.getMFragment() instanceof FragmentSetupHelp);
        // The help view's content appears later than the fragment switch.
        waitUntil("help shown", () -> setup.findViewById(R.id.btn_go_to_uh_website) != null);
    }

    @Test
    public void turningThePhoneWhileTheFormLoadsIsSafe() throws Exception {
        ActivityNewSetup setup = setupFromMain(new MainActivity[1]);
        choose(wifiList(setup), "Home", "s3cret\"pw");
        waitUntil("audio key received", () -> device.pairingKey != null && setup.getMFragment() instanceof FragmentSetupFinalization);
        // The test has no assertions; it passes if recreating the activity and running the late
        // callback throw nothing.
        idleFor(3); // the form asks the backend for the new device
        setup.recreate();
        // Real time passes so the backend's answer can come back off the main thread; the next
        // idle runs its posted callback after the recreate.
        Thread.sleep(1000); // the answer comes to the screen left
        idleFor(1);
    }

    @Test
    public void aFailedDeviceSaveKeepsTheFormAndLinksNothing() throws Exception {
        ActivityNewSetup setup = setupFromMain(new MainActivity[1]);
        choose(wifiList(setup), "Home", "s3cret\"pw");
        waitUntil("audio key received", () -> device.pairingKey != null && setup.getMFragment() instanceof FragmentSetupFinalization);
        idleFor(3);
        waitUntil("form shown", () -> setup.findViewById(R.id.btn_submit).getVisibility() == View.VISIBLE);
        // With the record deleted, saving the form fails on the backend.
        Backend.rest("DELETE", "classes/Remi/" + device.objectId, null); // the device's record is gone meanwhile
        setup.findViewById(R.id.btn_submit).performClick();
        // The failure shows up as a toast with the retry message.
        waitUntil("error shown", () -> setup.getString(R.string.error_occured_retry).equals(ShadowToast.getTextOfLatestToast()));
        idleFor(7);
        // After the usual finish delay the screen is still open, and the user got no currentRemi.
        assertFalse(setup.isFinishing());
        assertFalse(Backend.get("_User", ParseUser.getCurrentUser().getObjectId()).has("currentRemi"));
    }

    @Test
    public void savedNetworksAreListedChangedAndDeleted() throws Exception {
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", null);
        ParseUser.logIn(email, "secret1");
        // The device's saved networks, separate from its in-range ones.
        device.saved.put("Home", "a");
        device.saved.put("Office", "b");
        NetworkManagerActivity activity = Robolectric.buildActivity(NetworkManagerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_network);
        waitUntil("saved networks", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Opening the screen sends the network_manager request first.
        assertEquals("{\"network_manager\":0}", device.received.get(0));

        // The adapter instance is kept because a successful change is visible as a new adapter.
        Object listed = list.getAdapter();
        assertEquals("Office", clickRow(list, 1));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("new\"pass");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Both the device's stored password and a replaced adapter are required.
        waitUntil("password changed", () -> "new\"pass".equals(device.saved.get("Office")) && list.getAdapter() != listed);
        // The new password's quote is escaped inside the modif_network message.
        assertEquals("{\"modif_network\":{\"network\":\"Office\",\"set_password\":\"new\\\"pass\"}}", device.received.get(1));

        assertEquals("Home", clickRow(list, 0));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("network deleted", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("{\"delete_network\":\"Home\"}", device.received.get(2));
        // Only Office remains saved on the device.
        assertEquals("[Office]", device.saved.keySet().toString());
    }
}
