/*
 * Exercises the baby-monitor tab of the main screen from start to end. Each test seeds a device
 * row and a user on the local backend, stores the device's audio key, opens MainActivity and
 * switches to the tab, while an AudioRelay on RELAY_PORT (5555 by default) records sessions, talk
 * packets and refused signatures. run advances the main looper in 100 ms steps and creates and
 * starts each service the app requests, because Robolectric only records those intents. Playback
 * is measured by the PlayedAudio shadow through the shared played counter, and the meter level is
 * read by reflection. Outcomes are checked on the Audio_Call and Remi rows, the relay's records,
 * stopped-service intents and the dialogs shown.
 */
package com.app.urbanhello;

import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WAKE_LOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.fragments.main.BabyphoneFragment;
import com.app.urbanhello.fragments.main.EventMainFragment;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.services.MyFirebaseMessagingService;
import com.app.urbanhello.utils.HelperMethods;
import com.app.urbanhello.utils.MyTextView;
import com.app.urbanhello.utils.VuMeter;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import relay.AudioRelay;

/** The baby-monitor tab against the backend and the relay stand-in (stubs/java/relay). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BabyMonitorTest.PlayedAudio.class)
public class BabyMonitorTest {
    /**
     * The audio key stored for the device; handing the relay this same string lets it accept the
     * app's signature, while any other string makes it refuse.
     */
    private static final String KEY = "cGFpcmluZy1rZXktb2YtdGhlLWRldmljZQ==";
    /**
     * Static because Robolectric creates the shadow instance, not the test; openBabyMonitor sets
     * it back to 0.
     */
    private static final AtomicInteger played = new AtomicInteger();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that run() built for a started service, destroyed in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private AudioRelay relay;
    private String remiId;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Counts the samples the app writes to its AudioTrack. */
    @Implements(AudioTrack.class)
    public static class PlayedAudio extends ShadowAudioTrack {
        /**
         * Replaces the native write so no audio device is needed: it reports every sample as
         * written and adds the count to played.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            played.addAndGet(size);
            return size;
        }
    }

    @After
    public void tearDown() throws Exception {
        // clearSource removes any fake microphone a test installed, so it does not reach the next
        // test.
        for (ServiceController<?> s : services) s.destroy();
        if (controller != null) controller.destroy();
        if (relay != null) relay.close();
        ShadowAudioRecord.clearSource();
        Backend.reset();
    }

    /** A logged-in user whose online device's audio key is stored, on the baby-monitor tab; the relay knows relayKey. */
    private BabyphoneFragment openBabyMonitor(String relayKey) throws Exception {
        // 51 is the threshold most tests start with; the sensitivity test expects it to become
        // 127.
        return openBabyMonitor(relayKey, 51);
    }

    private BabyphoneFragment openBabyMonitor(String relayKey, int threshold) throws Exception {
        played.set(0);
        // The relay is listening before the app starts, and relayKey decides whether it accepts
        // the app's signature.
        relay = new AudioRelay(Integer.parseInt(System.getenv().getOrDefault("RELAY_PORT", "5555")), relayKey);
        // The device starts online with the given noise threshold; its objectId links the user,
        // the stored key and the Audio_Call queries.
        remiId = Backend.create("Remi", "{\"name\":\"Nursery\",\"online\":true,\"noiseNotificationThreshold\":" + threshold + "}").getString("objectId");
        String email = Backend.newEmail();
        // The extra fields are spliced into the user JSON, and the device list and currentRemi
        // pointer make this device the one the tab shows.
        Backend.createUser(email, "secret1", "\"remis\":[\"" + remiId + "\"],\"currentRemi\":" + Backend.pointer("Remi", remiId));
        ParseUser.logIn(email, "secret1");
        // The key is stored before MainActivity starts, so it is already present when the devices
        // load.
        HelperMethods.setAudioCallKey(app, KEY, remiId);
        shadowOf(app).grantPermissions(RECORD_AUDIO, ACCESS_WIFI_STATE, WAKE_LOCK, INTERNET);
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        Backend.waitUntil("devices loaded", () -> activity.findViewById(R.id.ly_babyphone) != null && HelperMethods.getAudioCallKey(app).length() > 0);
        activity.findViewById(R.id.ly_babyphone).performClick();
        // The tab counts as ready only once it shows the device name; run() is used instead of
        // waitUntil so that services the tab starts are also run.
        run("baby-monitor tab ready", () -> content() instanceof BabyphoneFragment
                && ((MyTextView) content().getView().findViewById(R.id.tv_remi_connected_id)).getText().toString().contains("Nursery"));
        return (BabyphoneFragment) content();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    /** Lets time pass on the main looper (100 ms a step), runs the services the app starts, until the condition holds (15 s). */
    @SuppressWarnings("unchecked")
    private void run(String what, Callable<Boolean> condition) throws Exception {
        // A 15 s real-time deadline; the 20 ms sleep gives background threads such as network
        // calls and the relay time between looper steps.
        for (long end = System.currentTimeMillis() + 15_000; ; Thread.sleep(20)) {
            // Virtual time moves 100 ms per step, so timers scheduled in the app fire without
            // waiting that long in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                services.add(Robolectric.buildService((Class<Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    private JSONArray audioCalls() throws Exception {
        // Selects Audio_Call rows whose REMI field points at this test's device; the where clause
        // is JSON and must be URL-encoded.
        String where = URLEncoder.encode("{\"REMI\":" + Backend.pointer("Remi", remiId) + "}", "UTF-8");
        return Backend.rest("GET", "classes/Audio_Call?where=" + where, null).getJSONArray("results");
    }

    private static int level(VuMeter meter) throws Exception {
        java.lang.reflect.Field volume = VuMeter.class.getDeclaredField("volume");
        volume.setAccessible(true);
        return volume.getInt(meter);
    }

    private List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        // Drains the stopped-service queue, so each call returns only the stops since the previous
        // call, named relative to the package.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) names.add(i.getComponent().getShortClassName());
        return names;
    }

    @Test
    public void listeningPlaysTheDevicesToneAndStopEndsTheCall() throws Exception {
        BabyphoneFragment fragment = openBabyMonitor(KEY);
        VuMeter meter = fragment.getView().findViewById(R.id.vu_meter);
        fragment.getView().findViewById(R.id.btn_babyphone).performClick();

        // Waits for at least 4800 samples (3 × 1600) written to the AudioTrack and a meter level
        // above 10000.
        run("tone decoded, played and shown", () -> played.get() >= 3 * 1600 && level(meter) > 10000);
        JSONArray calls = audioCalls();
        assertEquals(1, calls.length());
        assertTrue(calls.getJSONObject(0).getBoolean("callState"));
        // The relay's first session name must start with SIDS followed by the call row's objectId
        // and Android.
        assertTrue(relay.sessions.get(0).startsWith("SIDS" + calls.getJSONObject(0).getString("objectId") + "Android"));
        // Listening started exactly two services, which the stop check below expects by name.
        assertEquals(2, services.size());

        fragment.getView().findViewById(R.id.btn_babyphone).performClick();
        run("call row deleted", () -> audioCalls().length() == 0);
        List<String> stopped = stoppedServices();
        assertTrue(stopped.toString(), stopped.contains(".services.BackgroundBabyphoneService") && stopped.contains(".services.BabyphoneManagerService"));
    }

    @Test
    public void aWrongPairingKeyLeadsToTheRePairPrompt() throws Exception {
        BabyphoneFragment fragment = openBabyMonitor("a-key-of-another-device");
        fragment.getView().findViewById(R.id.btn_babyphone).performClick();

        // Polls the most recent dialog until it is a MaterialDialog titled with the disconnected
        // text.
        run("re-pair prompt", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog())
                .getTitleView().getText().toString().equals(activity.getString(R.string.babyhone_deconnected)));
        assertTrue(relay.signatureRefused);
        // A refused call must still remove its Audio_Call row.
        run("call row deleted", () -> audioCalls().length() == 0);
    }

    @Test
    public void holdingTheMicSendsTalkPackets() throws Exception {
        // A fake microphone: each read fills the buffer with a sine wave of amplitude 8000 and
        // sleeps 100 ms, which paces the reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] pcm, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) pcm[offset + i] = (short) (8000 * Math.sin(i * 0.3));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        BabyphoneFragment fragment = openBabyMonitor(KEY);
        View mic = fragment.getView().findViewById(R.id.btn_mic);
        // ACTION_DOWN starts talking, which lasts until the matching ACTION_UP below.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        run("talk packets at the relay", () -> relay.talkPackets.size() >= 3);
        // The first packet must be exactly 816 bytes long (10 + 6 + 800).
        assertEquals(10 + 6 + 800, relay.talkPackets.get(0).length);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Releasing the mic when only talking was active ends the call, so its row disappears.
        run("talk-only call ended", () -> audioCalls().length() == 0);
    }

    @Test
    public void sensitivitySavesTheThresholdAndTheBellTogglesTheSubscription() throws Exception {
        BabyphoneFragment fragment = openBabyMonitor(KEY);
        VuMeter meter = fragment.getView().findViewById(R.id.vu_meter);
        // Lifts a finger at the meter's horizontal midpoint; the test expects that to store 127,
        // half of 255 rounded down.
        meter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, meter.getWidth() / 2f, 1, 0));
        // optInt gives 0 when the field is missing, so the wait passes only once 127 is stored.
        run("threshold saved", () -> Backend.get("Remi", remiId).optInt("noiseNotificationThreshold") == 127);

        String user = ParseUser.getCurrentUser().getObjectId();
        View bell = fragment.getView().findViewById(R.id.btn_notification);
        bell.performClick();
        // String.valueOf turns a missing array into "null", so an absent field reads as not
        // subscribed instead of throwing.
        run("subscribed", () -> String.valueOf(Backend.get("Remi", remiId).optJSONArray("noiseNotificationSubscribers")).contains(user));
        bell.performClick();
        run("unsubscribed", () -> !String.valueOf(Backend.get("Remi", remiId).optJSONArray("noiseNotificationSubscribers")).contains(user));
    }

    /** Runs the looper and the services for the given time. */
    private void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A condition that depends only on time keeps the looper steps and service starts going
        // for the whole span.
        run(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void theBellTappedJustBeforeLeavingTheTabIsSaved() throws Exception {
        BabyphoneFragment fragment = openBabyMonitor(KEY);
        fragment.getView().findViewById(R.id.btn_notification).performClick();
        // Leaves for the alarm tab right after the tap; the subscription is checked only after the
        // tab has changed.
        activity.findViewById(R.id.ly_alarm).performClick();
        String user = ParseUser.getCurrentUser().getObjectId();
        run("subscribed", () -> String.valueOf(Backend.get("Remi", remiId).optJSONArray("noiseNotificationSubscribers")).contains(user));
        runFor(1500); // the device fetched again after the save
        // The fetch after the save must not bring the baby-monitor tab back.
        assertTrue(content() instanceof EventMainFragment);
    }

    @Test
    public void aDeviceTheServerNoLongerGivesStaysCurrentAndItsBellChangesNothing() throws Exception {
        openBabyMonitor(KEY);
        // Deletes the device on the server while the app still holds it as current.
        Backend.rest("DELETE", "classes/Remi/" + remiId, null);
        activity.findViewById(R.id.ly_alarm).performClick();
        run("alarm tab", () -> content() instanceof EventMainFragment);
        activity.findViewById(R.id.ly_babyphone).performClick();
        // Waits until the bell has a click listener, so the click below reaches the app.
        run("bell ready", () -> content() instanceof BabyphoneFragment && content().getView() != null
                && shadowOf((View) content().getView().findViewById(R.id.btn_notification)).getOnClickListener() != null);
        runFor(1500); // the tab's fetches of the device fail
        content().getView().findViewById(R.id.btn_notification).performClick();
        runFor(1500);
        // The deleted device must stay current in SessionManager after failed fetches and the bell
        // tap.
        assertEquals(remiId, SessionManager.getInstance().getCurrentRemiUser().getObjectId());
    }

    @Test
    public void talkingWithAKeyTheRelayRefusesLeadsToTheRePairPrompt() throws Exception {
        BabyphoneFragment fragment = openBabyMonitor("a-key-of-another-device");
        // Talking alone, without listening, must also trigger the re-pair prompt when the relay
        // refuses the key.
        fragment.getView().findViewById(R.id.btn_mic).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        run("re-pair prompt", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog())
                .getTitleView().getText().toString().equals(activity.getString(R.string.babyhone_deconnected)));
    }

    @Test
    public void aSoundDownloadEndingWhileListeningLeavesTheMonitorOn() throws Exception {
        BabyphoneFragment fragment = openBabyMonitor(KEY);
        fragment.getView().findViewById(R.id.btn_babyphone).performClick();
        run("listening", () -> played.get() > 0);
        // Sets soundsSync to 1 on the server while the monitor is playing.
        Backend.rest("PUT", "classes/Remi/" + remiId, "{\"soundsSync\":1}");
        run("download end taken", () -> SessionManager.getInstance().getCurrentRemiUser().getSoundsSync() == 1);
        runFor(500);
        // No stopped services and a remaining call row show that listening survived the device
        // update.
        assertTrue(stoppedServices().isEmpty());
        assertEquals(1, audioCalls().length());
    }

    @Test
    public void withoutAStoredKeyStartAsksToPairAndStartsNothing() throws Exception {
        BabyphoneFragment fragment = openBabyMonitor(KEY);
        // Clears the stored key after the tab is open, so that starting finds no key.
        HelperMethods.setAudioCallKey(app, "", remiId);
        fragment.getView().findViewById(R.id.btn_babyphone).performClick();

        run("pairing prompt", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog())
                .getTitleView().getText().toString().equals(activity.getString(R.string.new_babyphone)));
        // Three more seconds of virtual time give any delayed start a chance to happen before the
        // counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A sum of 0 means there is no service, no call row and no relay session.
        assertEquals(0, services.size() + audioCalls().length() + relay.sessions.size());
    }

    @Test
    public void afterTheFirst15sOnlySoundAboveTheSensitivityIsPlayed() throws Exception {
        // A threshold of 255, so after the first 15 s the tone is expected not to be loud enough
        // to play.
        BabyphoneFragment fragment = openBabyMonitor(KEY, 255);
        VuMeter meter = fragment.getView().findViewById(R.id.vu_meter);
        fragment.getView().findViewById(R.id.btn_babyphone).performClick();
        run("tone played during the first 15 s", () -> played.get() > 0);

        // Moves virtual time past the 15 s window; the real sleep lets writes already in progress
        // finish before the baseline is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Thread.sleep(300);
        int before = played.get();
        // Drops the shown level to 0, so the check below shows the meter picking up the tone
        // again.
        meter.setVolumeProgress(0);
        run("level still shown", () -> level(meter) > 10000);
        // The meter still shows the tone, yet no more samples were played.
        assertEquals(before, played.get());

        // An ACTION_UP at x = 0 sets the lowest sensitivity, after which the tone must play again.
        meter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1, 0));
        run("tone played again at the lowest sensitivity", () -> played.get() > before);
    }

    @Test
    public void pushMessageShowsItsAlert() {
        // The payload is a JSON string in the data extra, and its alert field becomes the
        // notification text.
        Intent push = new Intent(app, MyFirebaseMessagingService.class).putExtra("data", "{\"alert\":\"Noise in the nursery\"}");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        // The notification is looked up under the id 4365, which the service is expected to post
        // it with.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4365);
        assertEquals("Noise in the nursery", shadowOf(shown).getContentText());
    }
}
