/*
 * Tests the music tab, the shop and the purchased-offers manager against the backend. Each test
 * builds its server rows with Backend.create, logs in a user through userWithDevice, opens
 * MainActivity on the music tab and clicks through views. It then waits either for the UI with
 * waitUntil or for the device row on the server with waitForServer or watch. The row helpers force
 * RecyclerView layouts, so view holders exist for positions Robolectric has not laid out. The
 * manager field is set by offersScreen and read by syncedDevice, so offersScreen must run first in
 * any test that syncs.
 */
package com.app.urbanhello;

import static com.app.urbanhello.Backend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.urbanhello.activities.RemiStoreMusicManagerActivity;
import com.app.urbanhello.activities.shop.DetailsProductActivity;
import com.app.urbanhello.activities.shop.ShopActivity;
import com.app.urbanhello.adapters.ExternalMusicOfferITem;
import com.app.urbanhello.adapters.MusicManagerItem;
import com.app.urbanhello.adapters.PublisherItem;
import com.app.urbanhello.activities.main.MainActivity;
import com.app.urbanhello.adapters.MusicFolderItem;
import com.app.urbanhello.fragments.main.musicPlayer.MusicFolderFragment;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.MusicModel;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MusicShopTest {

    @After
    public void tearDown() {
        Backend.reset();
    }

    /** Logs in a user whose current device (extra fields) has a.mp3, b.mp3 in Music/Kids_Songs; returns its id. */
    private static String userWithDevice(String remiFields) throws Exception {
        // musicPath defaults to empty, and remiFields is spliced in as a raw fragment after the
        // default fields.
        String remi = Backend.create("Remi", "{\"name\":\"Alice\",\"musicPath\":\"\"," + remiFields + "}").getString("objectId");
        // Creates two Music rows: i=0 gives 'a'+0 = "a.mp3" with index 0, and i=1 gives "b.mp3"
        // with index 1.
        for (int i = 0; i < 2; i++)
            Backend.create("Music", "{\"REMI\":" + Backend.pointer("Remi", remi) + ",\"path\":\"Music/Kids_Songs\",\"name\":\"" + (char) ('a' + i) + ".mp3\",\"index\":" + i + "}");
        String email = Backend.newEmail();
        Backend.createUser(email, "secret1", "\"remis\":[\"" + remi + "\"],\"currentRemi\":" + Backend.pointer("Remi", remi));
        ParseUser.logIn(email, "secret1");
        return remi;
    }

    private static MainActivity musicTab() {
        // setup() takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the current device to reach SessionManager before opening the music tab, so
        // the tab opens with a device loaded.
        waitUntil("device loaded", () -> SessionManager.getInstance().getCurrentRemiUser() != null);
        activity.findViewById(R.id.ly_music).performClick();
        waitUntil("music tab", () -> activity.getSupportFragmentManager().findFragmentById(R.id.container_main) instanceof MusicFolderFragment);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static FastItemAdapter<MusicFolderItem> folders(Activity activity) {
        // The folder list's adapter; it is null until the tab fills the list.
        return (FastItemAdapter<MusicFolderItem>) ((RecyclerView) activity.findViewById(R.id.rv_folder_picker)).getAdapter();
    }

    private static MusicFolderItem folder(Activity activity, String name) {
        // Waits until the named folder exists and also has its inner music adapter, because
        // callers click rows of that inner list; the path Kids_Songs shows as "Kids Songs".
        waitUntil("folder " + name, () -> folders(activity) != null && folders(activity).getAdapterItems().stream()
                .anyMatch(f -> name.equals(f.getFolder().getFolderName()) && f.getFastMusicItemsAdapter() != null));
        // The wait above makes sure a match exists, so findFirst finds one.
        return folders(activity).getAdapterItems().stream().filter(f -> name.equals(f.getFolder().getFolderName())).findFirst().get();
    }

    /** A row's view; lays the list out when it was not (a collapsed folder). */
    private static View row(RecyclerView rv, int position) {
        // A list that was never laid out, such as the inner list of a collapsed folder, has no
        // holder even after scrolling; in that case it is measured at exactly 1000x2000 and laid
        // out, so its rows get bound.
        rv.scrollToPosition(position);
        if (rv.findViewHolderForAdapterPosition(position) == null) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1000, 2000);
        }
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickRow(RecyclerView rv, int position) {
        row(rv, position).performClick();
        // Runs the work the click posted before the caller checks dialogs or the server.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View outerRow(Activity activity, MusicFolderItem folder) {
        // The outer row of a folder holds that folder's inner rv_music list and its iv_random
        // button.
        return row(activity.findViewById(R.id.rv_folder_picker), folders(activity).getAdapterPosition(folder));
    }

    private static String dialogText() {
        // Reads tv_content from the latest dialog, so a dialog with that view must be showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
    }

    private static void waitForServer(String remi, String key, String regex) {
        // Polls the device row on the server; optString gives "" for a missing key, so the regex
        // must match the whole stored value.
        waitUntil(key + " ~ " + regex, () -> Backend.get("Remi", remi).optString(key).matches(regex));
    }

    @Test
    public void musicTabListsTheLibraryMarksThePlayingTrackAndControlsTheDevice() throws Exception {
        // The device is online, its sounds are synced, its volume is 50 and it is playing b.mp3,
        // so b should show as the playing track.
        String remi = userWithDevice("\"online\":true,\"soundsSync\":1,\"volume\":50,\"musicPath\":\"Music/Kids_Songs/b.mp3\"");
        // The nanoTime suffix lets the test find its own Sounds row among any others.
        String sound = "wake" + System.nanoTime();
        Backend.create("Sounds", "{\"name\":\"" + sound + "\",\"type\":1}");
        MainActivity activity = musicTab();

        MusicFolderItem kids = folder(activity, "Kids Songs");
        // Folder 0 holds the wake-up sounds, including the one just created, and folder 1 the
        // sleeping sounds; the device's library folders follow.
        assertEquals(activity.getString(R.string.sleeping_sounds), folders(activity).getAdapterItem(1).getFolder().getFolderName());
        assertTrue(folders(activity).getAdapterItem(0).getFolder().getMusicModelList().stream().anyMatch(m -> sound.equals(m.getName())));
        assertEquals(2, kids.getFolder().getMusicModelList().size());
        // b.mp3 has index 1, so it is the second model in the folder that should be marked
        // selected.
        waitUntil("playing track marked", () -> kids.getFolder().getMusicModelList().get(1).isSelected());
        assertEquals("b.mp3", SessionManager.getInstance().getCurrentMusic().getName());

        clickRow(outerRow(activity, kids).findViewById(R.id.rv_music), 0);
        // Each command is written to musicPath as its target, a colon and two or three digits
        // ending in 1; for example "Music/Kids_Songs/a.mp3:41" would match.
        waitForServer(remi, "musicPath", "Music/Kids_Songs/a\\.mp3:\\d{1,2}1");
        activity.findViewById(R.id.iv_next_music_btn).performClick();
        // Next moves from a to b, and previous then moves back to a.
        waitForServer(remi, "musicPath", "Music/Kids_Songs/b\\.mp3:\\d{1,2}1");
        activity.findViewById(R.id.iv_previous_music_btn).performClick();
        waitForServer(remi, "musicPath", "Music/Kids_Songs/a\\.mp3:\\d{1,2}1");
        activity.findViewById(R.id.iv_play_pause_music_btn).performClick();
        waitForServer(remi, "musicPath", "pause:\\d{1,2}1");
        outerRow(activity, kids).findViewById(R.id.iv_random).performClick();
        // The folder's random button writes the folder path with a random_ prefix.
        waitForServer(remi, "musicPath", "random_Music/Kids_Songs:\\d{1,2}1");

        SeekBar volume = activity.findViewById(R.id.sb_volume_music);
        // A device volume of 50 shows as 5 on the bar, and progress 7 is expected to be written
        // back as 70.
        assertEquals(5, volume.getProgress());
        volume.setProgress(7);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it itself, as the
        // end of a drag would.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        waitForServer(remi, "volume", "70");
        activity.findViewById(R.id.iv_mode_music_btn).performClick();
        waitForServer(remi, "musicMode", "1");
        // Started before the click, so a value that is cleared again soon is not missed between
        // the waitUntil polls.
        AtomicBoolean a2dp = watch(remi, "cmd", "a2dp:\\d{1,3}");
        activity.findViewById(R.id.iv_bluetooth_btn).performClick();
        waitUntil("a2dp command on the device", a2dp::get);
    }

    @Test
    public void soundDownloadIsPromptedSentAndItsEndReloadsTheListAndLetsTheSoundsPlay() throws Exception {
        // With soundsSync at 0, the random tap on the wake-up folder asks to download the sounds.
        String remi = userWithDevice("\"online\":true,\"soundsSync\":0");
        String sound = "wake" + System.nanoTime();
        Backend.create("Sounds", "{\"name\":\"" + sound + "\",\"type\":1}");
        MainActivity activity = musicTab();
        MusicFolderItem wake = folder(activity, activity.getString(R.string.wake_up_sounds));
        // Adds a track in a new folder, Lullabies, after the tab has loaded, so seeing that folder
        // later proves the list was reloaded.
        Backend.create("Music", "{\"REMI\":" + Backend.pointer("Remi", remi) + ",\"path\":\"Music/Lullabies\",\"name\":\"c.mp3\"}");

        outerRow(activity, wake).findViewById(R.id.iv_random).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.notif_do_download_sounds), dialogText());
        // The watcher starts before the download is confirmed, so it can catch the sync command.
        AtomicBoolean sync = watch(remi, "cmd", "sync_sounds:\\d{1,2}");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The loading dialog is kept so the test can later check that the end of the download
        // closed it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.downloading_sounds), dialogText());
        waitUntil("sync command on the device", sync::get);
        waitUntil("list reloaded after the download", () -> !loading.isShowing() && folders(activity) != null
                && folders(activity).getAdapterItems().stream().anyMatch(f -> "Lullabies".equals(f.getFolder().getFolderName())));

        MusicFolderItem synced = folder(activity, activity.getString(R.string.wake_up_sounds));
        // Once the sounds are downloaded, the wake-up folder hides its random button.
        assertEquals(View.INVISIBLE, outerRow(activity, synced).findViewById(R.id.iv_random).getVisibility());
        List<String> names = synced.getFolder().getMusicModelList().stream().map(MusicModel::getName).collect(Collectors.toList());
        // Taps the row of the test's own sound; its name must then appear in the device's
        // musicPath.
        clickRow(outerRow(activity, synced).findViewById(R.id.rv_music), names.indexOf(sound));
        waitForServer(remi, "musicPath", ".*" + sound + ".*");

        // a later update of the device tells of no second download
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The download end raised exactly one notification; the test clears it, updates the device
        // and checks that no second one follows.
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        Backend.rest("PUT", "classes/Remi/" + remi, "{\"musicPath\":\"stop\"}");
        waitUntil("update applied", () -> "stop".equals(SessionManager.getInstance().getCurrentRemiUser().getMusicPath()));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void shopShowsPublishersOffersAndDetailsAndBuyingStaysUnpaid() throws Exception {
        String publisher = Backend.create("Publisher", "{\"name\":\"Tales\"}").getString("objectId");
        String offer = Backend.create("ExternalOffer", "{\"title\":\"Bedtime\",\"content\":\"Ten stories\",\"productId\":\"Offer_" + publisher + "\",\"publisher\":" + Backend.pointer("Publisher", publisher) + "}").getString("objectId");
        for (int i = 0; i < 2; i++)
            Backend.create("ExternalMusic", "{\"title\":\"Story " + i + "\",\"index\":" + i + ",\"freeSampleUrl\":\"127.0.0.1/" + i + ".mp3\",\"externalOffer\":" + Backend.pointer("ExternalOffer", offer) + "}");
        userWithDevice("\"online\":true");
        MainActivity activity = musicTab();
        activity.findViewById(R.id.iv_action_two).performClick();
        // The shop is started for a result from the tab's second action button.
        Intent shopIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShopActivity.class.getName(), shopIntent.getComponent().getClassName());
        // The shop is built from the captured intent, since starting it from the tab only records
        // the intent.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, shopIntent).setup().get();

        RecyclerView grid = shop.findViewById(R.id.rvPublisher);
        // Picks this test's publisher among any others on the server.
        Predicate<Object> ours = item -> publisher.equals(((PublisherItem) item).getMPublisher().getObjectId());
        waitUntil("publisher in the grid", () -> position(grid, ours) >= 0);
        clickRow(grid, position(grid, ours));
        RecyclerView offers = shop.findViewById(R.id.rvProductOffers);
        waitUntil("offers shown", () -> offers.getVisibility() == View.VISIBLE && offers.getAdapter() != null && offers.getAdapter().getItemCount() == 1);
        clickRow(offers, 0);
        Intent details = shadowOf(shop).getNextStartedActivityForResult().intent;
        // The PRODUCT extra is the lower-cased productId: "Offer_" plus the id becomes "offer_"
        // plus the lower-cased id.
        assertEquals("offer_" + publisher.toLowerCase(), details.getStringExtra("PRODUCT"));
        assertEquals(offer, details.getStringExtra("OBJECTID"));
        // The default of true means that reading false shows the extra was really set.
        assertEquals(false, details.getBooleanExtra("isPurchased", true));

        DetailsProductActivity product = Robolectric.buildActivity(DetailsProductActivity.class, details).setup().get();
        RecyclerView tracks = product.findViewById(R.id.rvMusic);
        waitUntil("offer details with its tracks", () -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 2);
        assertEquals("Bedtime", ((TextView) product.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Ten stories", ((TextView) product.findViewById(R.id.tvDescription)).getText().toString());
        // the second sample is tapped while the first one is still preparing
        for (int i = 0; i < 2; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(5000, 1000));
        // The second sample is tapped while the first is still in its 1000 ms preparation, so the
        // player's state changes are checked as a device would enforce them.
        shadowOf(product.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
        Dialog shown = ShadowDialog.getLatestDialog();
        clickRow(tracks, 0);
        clickRow(tracks, 1);
        // Neither tap brought up a new dialog.
        assertEquals(shown, ShadowDialog.getLatestDialog());
        // After both taps, the second track is the one marked as playing.
        assertTrue(((ExternalMusicOfferITem) ((FastItemAdapter<?>) tracks.getAdapter()).getAdapterItem(1)).isPlaying());
        product.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // There is no Purchase row for the user, so the buy button starts buying without recording
        // a purchase.
        assertEquals(0, Backend.rest("GET", "classes/Purchase?where=" + URLEncoder.encode("{\"user\":\"" + ParseUser.getCurrentUser().getObjectId() + "\"}", "UTF-8"), null).getJSONArray("results").length());
    }

    @Test
    public void offerTracksWithASampleAreNotGreyedInRowsThatShowedOnesWithout() throws Exception {
        String offer = offer("Lullabies");
        // Twelve tracks: Song 0 to 5 have no sample url, and Song 6 to 11 have one.
        for (int i = 0; i < 12; i++)
            Backend.create("ExternalMusic", "{\"title\":\"Song " + i + "\",\"index\":" + i + (i < 6 ? "" : ",\"freeSampleUrl\":\"http://127.0.0.1/" + i + ".mp3\"")
                    + ",\"externalOffer\":" + Backend.pointer("ExternalOffer", offer) + "}");
        userWithDevice("\"online\":true");
        // Opens the details screen directly with the extras the shop would pass.
        Intent details = new Intent(RuntimeEnvironment.getApplication(), DetailsProductActivity.class).putExtra("PRODUCT", "lullabies").putExtra("OBJECTID", offer);
        DetailsProductActivity product = Robolectric.buildActivity(DetailsProductActivity.class, details).setup().get();
        RecyclerView tracks = product.findViewById(R.id.rvMusic);
        waitUntil("offer tracks", () -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() == 12);

        // Grey marks a track without a sample.
        int grey = ContextCompat.getColor(product, R.color.material_blue_grey_200);
        for (int i = 0; i < 12; i++) {
            TextView title = scrolledTo(tracks, i).findViewById(R.id.tv_music_title);
            assertEquals("Song " + i, title.getText().toString());
            // Greyed exactly when i < 6; for example, Song 6 is bound into a view recycled from an
            // upper row that was grey, and it must not stay grey.
            assertEquals("Song " + i + " greyed", i < 6, title.getCurrentTextColor() == grey);
        }
    }

    /** The row once a list three rows high is scrolled to it, so that rows further down reuse the views of rows above. */
    private static View scrolledTo(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        // Measures and lays out on every call, unlike row, so the holder at the scrolled position
        // is always freshly bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 150);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void gatedTapsWriteNothing() throws Exception {
        // The device is offline and its sounds are not synced, so both taps below must be stopped
        // before they write anything.
        String remi = userWithDevice("\"online\":false,\"soundsSync\":0");
        Backend.create("Sounds", "{\"name\":\"wake" + System.nanoTime() + "\",\"type\":1}");
        MainActivity activity = musicTab();
        outerRow(activity, folder(activity, "Kids Songs")).findViewById(R.id.iv_random).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A random tap on a library folder while the device is offline shows the wifi-off dialog.
        assertEquals(activity.getString(R.string.wifi_off_title), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // Tapping a wake-up sound before the sounds are downloaded shows the download prompt.
        clickRow(outerRow(activity, folders(activity).getAdapterItem(0)).findViewById(R.id.rv_music), 0);
        assertEquals(activity.getString(R.string.notif_do_download_sounds), dialogText());
        // musicPath keeps its empty default, so neither tap reached the device.
        assertEquals("", Backend.get("Remi", remi).optString("musicPath"));
    }

    /**
     * Set by offersScreen and read by syncedDevice.
     */
    private RemiStoreMusicManagerActivity manager;

    /** The purchased-offers screen from the music tab; the user bought the offers. */
    private RecyclerView offersScreen(String remiFields, String... offers) throws Exception {
        userWithDevice(remiFields);
        for (String offer : offers)
            Backend.create("Purchase", "{\"user\":\"" + ParseUser.getCurrentUser().getObjectId() + "\",\"offer\":" + Backend.pointer("ExternalOffer", offer) + "}");
        MainActivity activity = musicTab();
        activity.findViewById(R.id.download_offers_button).performClick();
        // Builds the manager from the intent the download-offers button started.
        manager = Robolectric.buildActivity(RemiStoreMusicManagerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = manager.findViewById(R.id.rvMusicManager);
        // There must be one row for each purchased offer.
        waitUntil("purchased offers listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == offers.length);
        return list;
    }

    private static Switch offerSwitch(RecyclerView list, String offer) {
        // Finds the row of the given offer by its id, laying the list out if needed.
        return row(list, position(list, item -> offer.equals(((MusicManagerItem) item).getMOffer().getObjectId()))).findViewById(R.id.switchEnableOffer);
    }

    private JSONObject syncedDevice() {
        // The sync button asks for confirmation; the positive action confirms it.
        manager.findViewById(R.id.btnSyncOffer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        String remi = SessionManager.getInstance().getCurrentRemiUser().getObjectId();
        // Waits until the server shows mustSyncOffers as true, then returns the fresh device row.
        waitUntil("offers synced", () -> Backend.get("Remi", remi).optBoolean("mustSyncOffers"));
        return Backend.get("Remi", remi);
    }

    private static String offer(String title) throws Exception {
        // An offer with only a title, enough to be listed and switched.
        return Backend.create("ExternalOffer", "{\"title\":\"" + title + "\"}").getString("objectId");
    }

    @Test
    public void purchasedOffersAreListedAndASwitchedOffOneIsSyncedAsNotAllowed() throws Exception {
        String[] offers = {offer("One"), offer("Two")};
        RecyclerView list = offersScreen("\"online\":true", offers);
        // A switch that is on means the offer is allowed; turning it off should put the offer into
        // notAllowedOffers.
        assertTrue(offerSwitch(list, offers[0]).isChecked());
        offerSwitch(list, offers[0]).performClick();
        assertEquals("[\"" + offers[0] + "\"]", syncedDevice().getJSONArray("notAllowedOffers").toString());
    }

    @Test
    public void scrollingThePurchasedOffersLeavesEachSwitchedAsItWas() throws Exception {
        List<String> offers = new ArrayList<>(), blocked = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            offers.add(offer("Offer " + i));
            // Offers with an even index are blocked: 0, 2, 4, 6, 8 and 10, six of the twelve.
            if (i % 2 == 0) blocked.add(offers.get(i));
        }
        RecyclerView list = offersScreen("\"online\":true,\"notAllowedOffers\":" + new JSONArray(blocked), offers.toArray(new String[0]));
        String first = ((MusicManagerItem) ((FastItemAdapter<?>) list.getAdapter()).getAdapterItem(0)).getMOffer().getObjectId();
        // Flips the first listed row; the next line updates the expected list by removing the
        // offer if it was blocked, or adding it if it was not.
        scrolledTo(list, 0).findViewById(R.id.switchEnableOffer).performClick();
        if (!blocked.remove(first)) blocked.add(first);
        // Walks down all twelve rows and back to row 0, so rows bound into recycled views are
        // checked, as well as the flipped row after it is re-bound.
        for (int i : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0})
            assertEquals(!blocked.contains(((MusicManagerItem) ((FastItemAdapter<?>) list.getAdapter()).getAdapterItem(i)).getMOffer().getObjectId()),
                    ((Switch) scrolledTo(list, i).findViewById(R.id.switchEnableOffer)).isChecked());

        JSONArray synced = syncedDevice().getJSONArray("notAllowedOffers");
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < synced.length(); i++) saved.add(synced.getString(i));
        // Both lists are sorted, because the order on the server is not checked.
        Collections.sort(saved);
        Collections.sort(blocked);
        assertEquals(blocked, saved);
    }

    @Test
    public void allowingTheLastBlockedOfferRemovesTheList() throws Exception {
        String blocked = offer("Three");
        // The only purchased offer is also the only blocked one, and the device has no online
        // field.
        RecyclerView list = offersScreen("\"notAllowedOffers\":[\"" + blocked + "\"]", blocked);
        Switch enabled = offerSwitch(list, blocked);
        assertEquals(false, enabled.isChecked());
        enabled.performClick();
        // Allowing the last blocked offer removes the key entirely rather than leaving an empty
        // array.
        assertEquals(false, syncedDevice().has("notAllowedOffers"));
        enabled.performClick(); // switched off again before the screen closes
        // The second click turns the switch back off, as the test expects.
        assertEquals(false, enabled.isChecked());
    }

    private static int position(RecyclerView rv, Predicate<Object> match) {
        FastItemAdapter<?> adapter = (FastItemAdapter<?>) rv.getAdapter();
        // Returns -1 when there is no adapter yet or no item matches, which the waitUntil checks
        // treat as not yet shown.
        if (adapter == null) return -1;
        for (int i = 0; i < adapter.getAdapterItemCount(); i++) if (match.test(adapter.getAdapterItem(i))) return i;
        return -1;
    }

    /** Polls the server from another thread: the stand-in device clears cmd after 300 ms. */
    private static AtomicBoolean watch(String remi, String key, String regex) {
        AtomicBoolean seen = new AtomicBoolean();
        // Loops on its own thread until a match is seen or 10 seconds have passed; the flag stays
        // false on timeout.
        Thread t = new Thread(() -> {
            for (long end = System.currentTimeMillis() + 10_000; !seen.get() && System.currentTimeMillis() < end; )
                seen.set(Backend.get("Remi", remi).optString(key).matches(regex));
        });
        // A daemon thread, so a watcher that is still polling never keeps the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        return seen;
    }
}
