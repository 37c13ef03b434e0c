/*
 * Holds app-wide session state in one lazily created shared instance. This state covers the
 * signed-in Parse user, the selected device record, the event, face, track, music, sound and nap
 * lists, the live query client with its subscription, and UI and babyphone flags. Callers get the
 * instance through getInstance and read or replace each value through plain accessors. The manager
 * only holds references; it neither loads nor copies data. resetSession drops the shared instance,
 * so the next getInstance starts again from the field defaults below.
 */
package com.app.urbanhello.managers;

import android.graphics.Color;
import android.util.Log;

import com.app.urbanhello.models.Event;
import com.app.urbanhello.models.Face;
import com.app.urbanhello.models.Music;
import com.app.urbanhello.models.MusicFolder;
import com.app.urbanhello.models.MusicModel;
import com.app.urbanhello.models.Nap;
import com.app.urbanhello.models.Remi;
import com.app.urbanhello.models.Sounds;
import com.app.urbanhello.models.Track;
import com.github.mikephil.charting.data.LineData;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseUser;
import com.parse.SubscriptionHandling;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SessionManager {
    @Nullable
    public String currentUserBabyphoneSession;
    @Nullable
    public MusicFolder currentMusicFolder;
    @Nullable
    public Boolean musicModeControl;
    public boolean isTalking;
    public boolean babyphoneStoppedCauseOfException;
    @Nullable
    public Boolean sleepTrackingControl;
    @Nullable
    public Boolean remiStore;
    private int currentActivity = 2;
    private MusicModel mCurrentMusic;
    private int mCurrentFragment;
    private boolean wasOffline;
    private boolean isNapMode;
    /**
     * oldBackgroundColor and backgroundColor both start as white, so a caller comparing them
     * before either is set sees no change.
     */
    private int oldBackgroundColor = Color.WHITE;
    private List<Remi> remiList;
    private List<Event> eventList;
    private List<Face> faceList;
    private List<Track> sTracksList;
    private List<Music> musicList;
    private List<Sounds> soundsList;
    private List<MusicModel> musicModelList;
    private List<Nap> napList;
    private Remi currentRemiUser;
    private Remi unTouchRemi;
    private Event alarmSelected;
    private ParseUser currentUser;
    /**
     * Package-private, so classes in the managers package can also assign it directly without
     * going through setSubscriptionHandling.
     */
    SubscriptionHandling<Remi> subscriptionHandling;
    private boolean isBabyphoneStarted;
    private LineData lineData;
    /**
     * Boxed and initialised to false, so getReceivingAudio returns false rather than null until
     * set; setReceivingAudio accepts null, after which the getter returns null.
     */
    private Boolean isReceivingAudio = false;
    public boolean isSwitching = false;
    /**
     * Created on the first getInstance call and cleared by resetSession.
     */
    private static SessionManager mInstance;
    /**
     * Starts true, so isRemiAlive reports true until setIsRemiAlive(false) is called.
     */
    private boolean isRemiAlive = true;
    /**
     * Stays null until setParseLiveQueryClient is called, so getParseLiveQueryClient returns null
     * before then.
     */
    private ParseLiveQueryClient mParseLiveQueryClient = null;
    private int backgroundColor = Color.WHITE;
    private Nap selectedNap;

    public Boolean getReceivingAudio() {
        return isReceivingAudio;
    }

    public void setReceivingAudio(Boolean receivingAudio) {
        isReceivingAudio = receivingAudio;
    }

    public Nap getSelectedNap() {
        return selectedNap;
    }

    public void setSelectedNap(Nap selectedNap) {
        this.selectedNap = selectedNap;
    }

    public List<MusicModel> getMusicModelList() {
        return musicModelList;
    }

    public void setMusicModelList(List<MusicModel> musicModelList) {
        this.musicModelList = musicModelList;
    }


    public int getOldBackgroundColor() {
        return oldBackgroundColor;
    }

    public void setOldBackgroundColor(int oldBackgroundColor) {
        this.oldBackgroundColor = oldBackgroundColor;
    }


    public boolean isWasOffline() {
        return wasOffline;
    }

    public void setWasOffline(boolean wasOffline) {
        this.wasOffline = wasOffline;
    }

    public List<Sounds> getSoundsList() {
        return soundsList;
    }

    public void setSoundsList(List<Sounds> soundsList) {
        this.soundsList = soundsList;
    }

    public MusicModel getCurrentMusic() {
        return mCurrentMusic;
    }

    public void setCurrentMusic(MusicModel mCurrentMusic) {
        this.mCurrentMusic = mCurrentMusic;
    }

    public int getCurrentFragment() {
        return mCurrentFragment;
    }

    public void setCurrentFragment(int mCurrentFragment) {
        this.mCurrentFragment = mCurrentFragment;
    }

    public Remi getUnTouchRemi() {
        return unTouchRemi;
    }

    public void setUnTouchRemi(Remi unTouchRemi) {
        this.unTouchRemi = unTouchRemi;
    }

    /**
     * Clears only the static reference. The next getInstance builds a new manager with default
     * field values, while any caller still holding the old instance keeps reading its old state.
     */
    public void resetSession() {

        mInstance = null;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call
     * until resetSession clears it.
     */
    public static SessionManager getInstance() {
        if (mInstance == null) {
            mInstance = new SessionManager();
        }
        return mInstance;
    }

    public ParseLiveQueryClient getParseLiveQueryClient() {
        return mParseLiveQueryClient;
    }

    public void setParseLiveQueryClient(ParseLiveQueryClient parseLiveQueryClient) {
        this.mParseLiveQueryClient = parseLiveQueryClient;
    }

    public int getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(int currentActivity) {
        this.currentActivity = currentActivity;
    }

    public List<Track> getsTracksList() {
        return sTracksList;
    }

    public void setsTracksList(List<Track> sTracksList) {
        this.sTracksList = sTracksList;
    }

    public List<Event> getEventList() {
        return eventList;
    }

    public void setEventList(List<Event> eventList) {
        this.eventList = eventList;
    }

    /**
     * Returns the stored list reference itself, as do the other list getters, so changes a caller
     * makes to it are seen by every other reader of the session.
     */
    public List<Remi> getRemiList() {
        return remiList;
    }

    public void setRemiList(List<Remi> remiList) {
        this.remiList = remiList;
    }

    public Remi getCurrentRemiUser() {
        return currentRemiUser;
    }

    public void setCurrentRemiUser(Remi currentRemiUser) {
        this.currentRemiUser = currentRemiUser;
        // Logs at error level on every call, including when the argument is null.
        Log.e("setCurrentRemiUser", "setCurrentRemiUser");
    }

    public List<Face> getFaceList() {
        return faceList;
    }

    /**
     * Pairs with getFaceList despite the different name; both use the faceList field.
     */
    public void setListFaces(List<Face> faceList) {
        this.faceList = faceList;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public List<Music> getMusicList() {
        return musicList;
    }

    public void setMusicList(List<Music> musicList) {
        this.musicList = musicList;
    }


    public Event getAlarmSelected() {
        return alarmSelected;
    }

    public void setAlarmSelected(Event alarmSelected) {
        this.alarmSelected = alarmSelected;
    }

    public ParseUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(ParseUser currentUser) {
        this.currentUser = currentUser;
    }

    public boolean isRemiAlive() {
        return isRemiAlive;
    }

    public void setIsRemiAlive(boolean isRemiAlive) {
        this.isRemiAlive = isRemiAlive;
    }

    public SubscriptionHandling<Remi> getSubscriptionHandling() {
        return subscriptionHandling;
    }

    public void setSubscriptionHandling(SubscriptionHandling<Remi> subscriptionHandling) {
        this.subscriptionHandling = subscriptionHandling;
    }

    public void setCurrentChart(LineData chart) {
        this.lineData = chart;
    }

    public LineData getCurrentChart() {
        return lineData;
    }

    /**
     * This setter, setBabyphoneStarted, isBabyphoneStarted and getBabyphoneStarted all use the
     * same isBabyphoneStarted field, so either setter can be paired with either getter.
     */
    public void setIsBabyphoneStarted(boolean babyphoneStarted) {
        isBabyphoneStarted = babyphoneStarted;
    }

    public boolean isBabyphoneStarted() {
        return isBabyphoneStarted;
    }

    public void setBabyphoneStarted(boolean babyphoneStarted) {
        isBabyphoneStarted = babyphoneStarted;
    }

    public boolean getBabyphoneStarted() {
        return isBabyphoneStarted;
    }


    public boolean isNapMode() {
        return isNapMode;
    }

    public void setIsNapMode(boolean isNapMode) {
        this.isNapMode = isNapMode;
    }

    public List<Nap> getNapList() {
        return napList;
    }

    public void setNapList(List<Nap> napList) {
        this.napList = napList;
    }
}
