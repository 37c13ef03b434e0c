/*
 * Robolectric tests of the sleep tracker tab, its landscape view, sharing and night history,
 * backed by the Backend fake. userWithTwoNights uploads raw byte files through the REST files
 * endpoint and links them to noise_logs rows. It also creates SleepInfo rows for two nights and
 * logs the user in. openTrackerTab then builds MainActivity and switches to the tracker. waitFor
 * advances the looper clock in step with real time because the fragment's timed steps race its
 * network downloads. Assertions trace the chart points back to the uploaded bytes.
 */
package com.app.urbanhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.urbanhello.activities.LandscapeChartActivity;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.adapters.ChartItem;
import com.app.urbanhello.fragments.tracks.HistoryTrackActivity;
import com.app.urbanhello.managers.SessionManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import me.tankery.lib.circularseekbar.CircularSeekBar;

@RunWith(RobolectricTestRunner.class)
public class SleepTrackingTest {
    /**
     * Kept so tearDown can undo the French locale set by a test.
     */
    private static final Locale LOCALE = Locale.getDefault();
    /**
     * NEWEST is one day after OLDER; the history orders nights by these timestamps.
     */
    private static final String NEWEST = "2026-12-15T07:00:00.000Z", OLDER = "2026-12-14T07:00:00.000Z";
    private String remi;
    /**
     * Noise_logs ids in order newest, then older.
     */
    private String[] nights;
    private MainActivity main;

    @After
    public void tearDown() {
        Locale.setDefault(LOCALE);
        Backend.reset();
    }

    /**
     * Runs the main looper, its clock moving on as fast as the real one (the fragment waits 2 s, then draws what its
     * downloads brought in 1.4 s), until the condition holds.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each pass sleeps 20 ms of real time and advances the looper by the same 20 ms. Past 15 s
        // it fails with the description, and an exception from the condition fails the test at
        // once.
        for (long end = System.currentTimeMillis() + 15_000; !Boolean.TRUE.equals(condition.call()); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A file uploaded through the REST files endpoint, as a File field. */
    private static String file(int... bytes) throws Exception {
        // Uses the master key and application id directly, so uploads need no logged-in user.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.URL + "files/log.bin").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "urbanhello");
        c.setRequestProperty("X-Parse-Master-Key", "urbanhello-master");
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // OutputStream.write keeps only the low eight bits, so each int is written as one
            // byte.
            for (int b : bytes) out.write(b);
        }
        String name = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("name");
        // Returns the JSON of a File field naming the stored file, ready to splice into a create
        // body.
        return "{\"__type\":\"File\",\"name\":\"" + name + "\"}";
    }

    /** One night: its SleepInfo row and its noise_logs row (files given as JSON fields; face changes to faces the catalogue, shared by all tests, lacks). */
    private String night(String iso, String files, String sleepInfo) {
        // optString gives an empty id if the create reply lacks objectId.
        String info = Backend.create("SleepInfo", sleepInfo).optString("objectId");
        // files must be empty or start with a comma, since it is spliced in before the closing
        // brace; the returned id is the noise_logs row's.
        return Backend.create("noise_logs", "{\"remi\":" + Backend.pointer("Remi", remi) + ",\"timestamp\":{\"__type\":\"Date\",\"iso\":\"" + iso
                + "\"},\"faceDataPsm\":\"1797282000:22 1797310800:21 \",\"sleepInfo\":" + Backend.pointer("SleepInfo", info) + files + "}").optString("objectId");
    }

    /** A logged-in user whose current device has two nights of logs, and a tip in English and French. */
    private void userWithTwoNights(String remiFields) throws Exception {
        // a failed request is tried again after 50 ms (then 100, 200, 400), not after the SDK's 1 to 2 s, which the
        // tracker's 1.4 s draw would not wait for
        ParseTestReset.retryDelay(50);
        // remiFields is spliced in the same way, so it must be empty or start with a comma.
        remi = Backend.create("Remi", "{\"name\":\"Bob\",\"hourFormat24\":true" + remiFields + "}").getString("objectId");
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", "\"remis\":[\"" + remi + "\"],\"currentRemi\":" + Backend.pointer("Remi", remi));
        Backend.create("Tips", "{\"en\":\"Sleep well\",\"fr\":\"Dormez bien\"}");
        int[] noise = new int[360];
        // 360 bytes in three blocks of 120: alternating 10 and 30 (mean 20), then 200, then 250,
        // which gives the chart points checked below.
        for (int i = 0; i < 360; i++) noise[i] = i < 120 ? (i % 2 == 0 ? 10 : 30) : i < 240 ? 200 : 250;
        String older = night(OLDER, ",\"data\":" + file(40) + ",\"lightData\":" + file(0) + ",\"tempData\":" + file(150, 150),
                "{\"score\":45,\"bedTime\":[22,30],\"wakeUpTime\":[6,45],\"sleepDuration\":[8,15]}");
        String newest = night(NEWEST, ",\"data\":" + file(noise) + ",\"lightData\":" + file(3, 5, 0) + ",\"tempData\":" + file(155, 160, 175),
                "{\"score\":82,\"bedTime\":[23,5],\"wakeUpTime\":[7,0],\"sleepDuration\":[7,55]}");
        nights = new String[]{newest, older};
        ParseUser.logIn(email, "secret1");
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** MainActivity, its home tab loaded, then the tracker tab from the bottom bar. */
    private void openTrackerTab() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The face list arriving is taken as the sign that the home tab has loaded.
        waitFor("home tab and faces", () -> SessionManager.getInstance().getFaceList() != null);
        view(R.id.ly_track).performClick();
        // The enable-logs button only exists once the tracker fragment's view is attached.
        waitFor("tracker tab", () -> view(R.id.btnEnableLogs) != null);
    }

    private void waitNightShown() throws Exception {
        // The share button is taken as the sign that a night has been drawn.
        waitFor("night shown", () -> view(R.id.btnShare).getVisibility() == View.VISIBLE);
    }

    /**
     * Flattens one data set into x,y pairs in entry order so whole sets compare with
     * Arrays.equals.
     */
    private static float[] points(LineData data, int set) {
        List<Entry> values = ((LineDataSet) data.getDataSets().get(set)).getValues();
        float[] xy = new float[values.size() * 2];
        for (int i = 0; i < values.size(); i++) {
            xy[2 * i] = values.get(i).getX();
            xy[2 * i + 1] = values.get(i).getY();
        }
        return xy;
    }

    @Test
    public void trackerTabShowsTheNewestNightAndOpensItInLandscape() throws Exception {
        Locale.setDefault(Locale.FRENCH);
        userWithTwoNights("");
        openTrackerTab();
        waitNightShown();

        LineData data = ((LineChart) view(R.id.chart)).getData();
        // The tab and the landscape screen share one chart data object held by the session.
        assertSame(SessionManager.getInstance().getCurrentChart(), data);
        assertEquals(3, data.getDataSetCount());
        // noise: the means of each 120 bytes every 2 minutes; light: no night window, its placeholder; temperature: bytes after the first
        assertTrue(Arrays.equals(new float[]{0, 20, 1 / 30f, 200, 2 / 30f, 250}, points(data, 0)));
        assertTrue(Arrays.equals(new float[]{0, 255}, points(data, 1)));
        assertTrue(Arrays.equals(new float[]{1 / 30f, 160, 2 / 30f, 175}, points(data, 2)));
        int green = ContextCompat.getColor(main, R.color.material_color_green_500);
        CircularSeekBar ring = (CircularSeekBar) view(R.id.circularSeekBar);
        assertEquals(82f, ring.getProgress(), 0);
        assertEquals(green, ring.getCircleProgressColor());
        assertEquals("82", text(R.id.tv_score));
        assertEquals(green, ((TextView) view(R.id.tv_score)).getCurrentTextColor());
        assertEquals("23:05", text(R.id.tv_sleep_time));
        assertEquals("7:00", text(R.id.tv_wake_up_time));
        assertEquals("7:55", text(R.id.tv_sleep_duration));
        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Date ts = new Date(1797318000000L);
        // The date label spans the day before ts to ts, both in the default medium format.
        assertEquals(day.format(new Date(ts.getTime() - 86_400_000L)) + " - " + day.format(ts), text(R.id.tv_chart_date));
        // The tip is shown in the default language, here French.
        waitFor("the tip", () -> text(R.id.tv_tips_content).equals("Dormez bien"));
        // Opening the tab sends push_logs to the device; an empty cmd means the fake device
        // answered.
        waitFor("push_logs answered", () -> "".equals(Backend.get("Remi", remi).optString("cmd", null)));

        view(R.id.iv_action_one).performClick();
        Intent landscape = shadowOf(main).getNextStartedActivity();
        assertEquals(LandscapeChartActivity.class.getName(), landscape.getComponent().getClassName());
        LandscapeChartActivity full = Robolectric.buildActivity(LandscapeChartActivity.class, landscape).setup().get();
        assertSame(data, ((LineChart) full.findViewById(R.id.chart)).getData());
    }

    @Test
    public void nightIsDrawnFromItsDownloadsHoweverLongTheyTake() throws Exception {
        userWithTwoNights("");
        openTrackerTab();
        // the clock runs seconds ahead of the downloads each step
        for (long end = System.currentTimeMillis() + 15_000; view(R.id.btnShare).getVisibility() != View.VISIBLE; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for night shown");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertTrue(Arrays.equals(new float[]{0, 20, 1 / 30f, 200, 2 / 30f, 250}, points(((LineChart) view(R.id.chart)).getData(), 0)));
        assertEquals("82", text(R.id.tv_score));
    }

    @Test
    public void shareWritesThePictureAndSendsIt() throws Exception {
        userWithTwoNights("");
        openTrackerTab();
        waitNightShown();

        view(R.id.btnShare).performClick();
        // The share goes out as a chooser for result, wrapping an ACTION_SEND of the image file.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(main.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_TEXT));
        File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The picture must be a non-empty file named with the share_image_ prefix.
        assertTrue(picture.getName().startsWith("share_image_") && picture.length() > 0);
        assertEquals(View.VISIBLE, view(R.id.tvShareTitle).getVisibility());

        // The chooser's result hides the share title again and brings back the tips card.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(View.GONE, view(R.id.tvShareTitle).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ly_card_tips).getVisibility());
    }

    @Test
    public void enableButtonClearsDontSendLogsAndTheNightLoads() throws Exception {
        userWithTwoNights(",\"dontSendLogs\":true");
        openTrackerTab();
        assertEquals(View.VISIBLE, view(R.id.lyEnableLogs).getVisibility());

        // The button writes dontSendLogs false to the server, after which the night loads as
        // usual.
        view(R.id.btnEnableLogs).performClick();
        waitNightShown();
        assertEquals(false, Backend.get("Remi", remi).getBoolean("dontSendLogs"));
        assertEquals(View.GONE, view(R.id.lyEnableLogs).getVisibility());
        assertEquals("82", text(R.id.tv_score));
    }

    @Test
    public void historyListsEveryNightOnceAndTheChosenOneIsShown() throws Exception {
        userWithTwoNights("");
        // One night has a noise file only; the other names a file that was never uploaded.
        String noLightOrTemp = night("2026-12-16T07:00:00.000Z", ",\"data\":" + file(60), "{\"score\":64}");
        String noNoise = night("2026-12-12T07:00:00.000Z", ",\"data\":{\"__type\":\"File\",\"name\":\"gone.bin\"}", "{\"score\":60,\"bedTime\":[22,30]}");
        openTrackerTab();
        waitNightShown();

        view(R.id.iv_action_two).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(HistoryTrackActivity.class.getName(), open.getComponent().getClassName());
        HistoryTrackActivity history = Robolectric.buildActivity(HistoryTrackActivity.class, open).setup().get();
        RecyclerView list = history.findViewById(R.id.rv_charts);
        // the clock stands still: the list comes from the nights' own reports, not from the 5-second fallback
        Backend.waitUntil("every night listed", () -> list.getAdapter().getItemCount() == 4);
        // Expected order, newest first: 16, 15, 14, then 12 December.
        String[] expected = {noLightOrTemp, nights[0], nights[1], noNoise};
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], ((FastItemAdapter<ChartItem>) list.getAdapter()).getItem(i).getmTrack().getNoiseLog().getObjectId());

        list.scrollToPosition(3);
        // Polled with the clock moving so the scroll can lay out the last row.
        waitFor("rows laid out", () -> list.findViewHolderForAdapterPosition(3) != null);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(history.isFinishing());
        // Picking a row finishes the history with code 42, which MainActivity must accept to show
        // that night.
        assertEquals(42, shadowOf(history).getResultCode());
        shadowOf(main).receiveResult(open, 42, shadowOf(history).getResultIntent());
        waitFor("night without noise shown", () -> text(R.id.tv_score).equals("60"));
        assertEquals("22:30", text(R.id.tv_sleep_time));
        // Score 60 is shown in orange, unlike the green of the 82 night.
        assertEquals(ContextCompat.getColor(main, R.color.material_color_orange_300), ((TextView) view(R.id.tv_score)).getCurrentTextColor());
    }

    @Test
    public void historyWhoseQueryFailsEndsItsWaitEmpty() throws Exception {
        userWithTwoNights("");
        openTrackerTab();
        waitNightShown();
        // the session is revoked elsewhere: the history's query is refused
        String session = Backend.rest("GET", "sessions?where=" + java.net.URLEncoder.encode("{\"sessionToken\":\"" + ParseUser.getCurrentUser().getSessionToken() + "\"}", "UTF-8"), null)
                .getJSONArray("results").getJSONObject(0).getString("objectId");
        Backend.rest("DELETE", "sessions/" + session, null);

        view(R.id.iv_action_two).performClick();
        HistoryTrackActivity history = Robolectric.buildActivity(HistoryTrackActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // The spinner hiding marks the end of the wait even though no row arrived.
        waitFor("the wait ends", () -> history.findViewById(R.id.aiv).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.rv_charts)).getAdapter().getItemCount());
    }

    @Test
    public void nightWithoutScoreOrLightAndTempFilesShowsDashesAndExplainsTheRing() throws Exception {
        userWithTwoNights("");
        // Score 0 and the -1 minutes are expected to show as dashes rather than times.
        night("2026-12-16T07:00:00.000Z", ",\"data\":" + file(60), "{\"score\":0,\"bedTime\":[0,-1],\"wakeUpTime\":[6,-1],\"sleepDuration\":[0,0]}");
        openTrackerTab();
        waitNightShown();

        // the missing light file gives its placeholder, the missing temperature file no set
        LineData data = ((LineChart) view(R.id.chart)).getData();
        assertEquals(2, data.getDataSetCount());
        // One noise byte gives one point, its mean 60 at x 0.
        assertTrue(Arrays.equals(new float[]{0, 60}, points(data, 0)));
        assertTrue(Arrays.equals(new float[]{0, 255}, points(data, 1)));
        for (int id : new int[]{R.id.tv_score, R.id.tv_sleep_time, R.id.tv_wake_up_time, R.id.tv_sleep_duration})
            assertEquals("--", text(id));
        assertEquals(0f, ((CircularSeekBar) view(R.id.circularSeekBar)).getProgress(), 0);

        // With no score, tapping the ring opens a dialog that explains the missing data.
        view(R.id.circularSeekBar).performClick();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        assertEquals(main.getString(R.string.no_data_sleep_info), content.getText().toString());
    }
}
