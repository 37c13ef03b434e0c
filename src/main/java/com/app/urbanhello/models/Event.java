/*
 * Maps a Parse "Event" row onto typed accessors that read and write keys of the underlying
 * ParseObject. The row holds the name, time, recurrence, volume, brightness, night light, music
 * path, command, face and device pointer. copy pulls the fields of another Event into this one,
 * and compare orders events by their first event_time entry. getDateEventTime turns the stored
 * hour and minute into a Date. Most accessors go through put and the typed getters, so changes
 * stay local until the object is saved through the Parse SDK.
 */
package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

@ParseClassName("Event")
public class Event extends ParseObject implements Cloneable, Comparator<Event>, Serializable {

    /**
     * Plain Java field, not a Parse key, so it is neither saved nor loaded; getDateEventTime does
     * not read it and recomputes from event_time instead.
     */
    private Date dateEventTime;

    @Override
    public int compare(Event e1, Event e2) {
        // Orders by element 0 of event_time, the hour when the list is [hour, minute]. Events with
        // equal first entries compare as equal whatever their minutes are, and a null or empty
        // list throws.
        int start1 = e1.getEventTime().get(0);
        int start2 = e2.getEventTime().get(0);
        return ((Integer)start1).compareTo(start2);
    }

    /**
     * Overwrites this event's keys with those of n. Pointer, list and string fields are copied
     * only when n has them, so a null in n keeps this event's current value. The face is the
     * exception: it is set to JSONObject.NULL, which clears it. Numeric and boolean fields are
     * copied unconditionally.
     */
    public void copy(Event n) {

        if (n.getObjectId()!=null)
            setObjectId(n.getObjectId());

        if(n.getLightnight()!=null)
            setLightnight(n.getLightnight());

        setEnabled(n.getEnabled());

            if(n.getName()!=null)
                setName(n.getName());

            if(n.getRecurrence()!=null)
                setRecurrence(n.getRecurrence());

            setBrightness(n.getBrightness());

            if(n.getEventTime()!=null)
                setEventTime(n.getEventTime());

            if(n.getFace()==null)
                put("face", JSONObject.NULL);
            else
                put("face", n.getFace());


            setLengthMin(n.getLengthMin());

            if(n.getRemi()!=null)
                setRemi((Remi)n.getRemi());

            setVolume(n.getVolume());

            if(n.getMusicPath()!=null)
                setMusicPath(n.getMusicPath());

            setCmd(n.getCmd());

            setEnabled(n.getEnabled());
    }

    @Override
    public Object clone() {
        // Shallow copy through Object.clone, so the copy refers to the same objects as the
        // original. It returns null only if cloning throws, after the stack trace is printed.
        Object o = null;
        try {
            // Called superclass method Object.clone()
            o = super.clone();
        } catch(CloneNotSupportedException e) {

            e.printStackTrace(System.err);
        }
        return o;
    }

    public void setLengthMin(int length_min) {
        put("length_min", length_min);
    }

    public int getLengthMin() {
        return getInt("length_min");
    }

    public void setCmd(int cmd) {
        put("cmd", cmd);
    }

    public int getCmd() {
        return getInt("cmd");
    }

    public void setEnabled(boolean enabled) {
        put("enabled", enabled);
    }

    public boolean getEnabled() {
        return getBoolean("enabled");
    }

    public void setFace(@Nullable Face Face)
    {
        // Stores JSONObject.NULL instead of removing the key, so a null face is saved as an
        // explicit null.
        if(Face==null)
            put("face", JSONObject.NULL);
        else
            put("face", Face);
    }

    public Date getDateEventTime() {
        List<Integer> eventTime = getEventTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        // From event_time [7, 30] this builds the string "7: 30" and parses it with the HH:mm
        // pattern, giving a Date that carries only the time of day. It returns null when
        // event_time is null or parsing fails.
        if(eventTime != null){
            try {
                return simpleDateFormat.parse(String.valueOf(eventTime.get(0) + ": " + eventTime.get(1)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setDateEventTime(Date dateEventTime) {
        this.dateEventTime = dateEventTime;
    }

    public ParseObject getFace() {
        return this.getParseObject("face");
    }

    public int getVolume() {
        return getInt("volume");
    }

    public void setVolume(int volume) {
        put("volume", volume);
    }

    public List<Integer> getEventTime() {
        return getList("event_time");
    }

    public void setEventTime(List<Integer> eventTime) {
        put("event_time", eventTime);
    }

    public List<Integer> getRecurrence() {
        return getList("recurrence");
    }
    public void setRecurrence(List<Integer> recurrence) {
        put("recurrence", recurrence);
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getName() {
        return getString("name");
    }

    /**
     * Reads a separate startHour key, not derived from event_time.
     */
    public String getStartHour()
    {
        return getString("startHour");
    }

    public void setRemi(Remi r) {
        if(r==null)
            put("remi", JSONObject.NULL);
        else
            put("remi", r);
    }

    public ParseObject getRemi() {
        return this.getParseObject("remi");
    }

    /**
     * Writes the start key that getStart reads back.
     */
    public void setSart(Date d)
    {
        put("start",d);
    }

    public Date getStart()
    {
        return this.getDate("start");
    }


    public void setMusicPath(String path) {
        put("music_path", path);
    }
    public String getMusicPath() {
        return this.getString("music_path");
    }

    public void setBrightness(int brightness) {
        put("brightness", brightness);
    }

    public int getBrightness() {
        return getInt("brightness");
    }

    public List<Integer> getLightnight() {
        return getList("lightnight");
    }

    public void setLightnight(List<Integer> lightnight) { put("lightnight", lightnight); }
}
