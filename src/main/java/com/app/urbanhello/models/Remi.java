package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Parse subclass stored under the class name "Remi": one device row. The device reads cmd and
 * musicPath and writes online, rssi, temperature, soundsSync, eventSaved and napSaved.
 */
@ParseClassName("Remi")
public class Remi extends ParseObject {

    public Remi() {
    }

    /** A null value removes the key, since Parse refuses put(key, null). */
    private void set(String key, Object value) {
        if (value == null)
            remove(key);
        else
            put(key, value);
    }

    public String getName() { return getString("name"); }
    public void setName(String name) { set("name", name); }

    /** Colour as [r, g, b]; null when the device has none. */
    public List<Integer> getBackgroundColor() { return getList("backgroundColor"); }
    public void setBackgroundColor(List<Integer> color) { set("backgroundColor", color); }

    public boolean getAlive() { return getBoolean("alive"); }
    public boolean getOnline() { return getBoolean("online"); }

    /** Sound download state: 0 or less idle, above 0 ended, 2 cancelled. */
    public int getSoundsSync() { return getInt("soundsSync"); }

    public String getCmd() { return getString("cmd"); }
    public void setCmd(String cmd) { set("cmd", cmd); }

    public String getMusicPath() { return getString("musicPath"); }
    public void setMusicPath(String musicPath) { set("musicPath", musicPath); }

    public int getVolume() { return getInt("volume"); }
    public void setVolume(int volume) { put("volume", volume); }

    public int getMusicMode() { return getInt("musicMode"); }
    public void setMusicMode(int musicMode) { put("musicMode", musicMode); }

    /** Night-light level 0..100, stored as a float by the slider. */
    public int getLuminosity() { return getInt("luminosity"); }

    public boolean getHourFormat24() { return getBoolean("hourFormat24"); }
    public void setHourFormat24(boolean hourFormat24) { put("hourFormat24", hourFormat24); }

    public boolean getDontSendLogs() { return getBoolean("dontSendLogs"); }
    public void setDontSendLogs(boolean dontSendLogs) { put("dontSendLogs", dontSendLogs); }

    public List<String> getNotAllowedOffers() { return getList("notAllowedOffers"); }
    public void setNotAllowedOffers(List<String> offers) { set("notAllowedOffers", offers); }

    public boolean getMustSyncOffers() { return getBoolean("mustSyncOffers"); }
    public void setMustSyncOffers(boolean mustSyncOffers) { put("mustSyncOffers", mustSyncOffers); }

    public int getRssi() { return getInt("rssi"); }

    /** Raw value: degrees Celsius = (t - 50) / 5. */
    public int getTemperature() { return getInt("temperature"); }

    public Face getFace() { return (Face) getParseObject("face"); }
    public void setFace(Face face) { set("face", face); }

    /** 0..255 */
    public int getNoiseNotificationThreshold() { return getInt("noiseNotificationThreshold"); }
    public void setNoiseNotificationThreshold(int threshold) { put("noiseNotificationThreshold", threshold); }

    /** objectIds of the users notified on noise. */
    public List<String> getNoiseNotificationSubscribers() { return getList("noiseNotificationSubscribers"); }
    public void addNoiseNotificationSubscribers(String userId) { addUnique("noiseNotificationSubscribers", userId); }
    public void removeNoiseNotificationSubscribers(String userId) { removeAll("noiseNotificationSubscribers", Collections.singletonList(userId)); }

    public Date getBirthDate() { return getDate("birthDate"); }
    public void setBirthDate(Date birthDate) { set("birthDate", birthDate); }

    /** 1 boy, 0 girl. */
    public int getGenre() { return getInt("genre"); }
    public void setGenre(int genre) { put("genre", genre); }

    public String getTimeZone() { return getString("timeZone"); }
    public void setTimeZone(String timeZone) { set("timeZone", timeZone); }

    /** objectId of the last Event / Nap the device took. */
    public String getEventSaved() { return getString("eventSaved"); }
    public String getNapSaved() { return getString("napSaved"); }
}
