/*
 * Maps a Parse "Nap" row onto typed accessors, each stored under its own key of the underlying
 * ParseObject. The row holds the name, duration list, start and end volume, start and end music
 * path and length, brightness, sleep aid, face and device pointer. copy pulls all of these from
 * another Nap into this one and follows the same rules as the setters: a missing face clears the
 * key, while a missing device pointer keeps the old one.
 */
package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

@ParseClassName("Nap")
public class Nap extends ParseObject {


    /**
     * Pointer, list and string fields are copied only when m has them, except the face, which
     * becomes JSONObject.NULL when m has none. Int fields are copied unconditionally, so whatever
     * getInt returns for m replaces this nap's value.
     */
    public void copy(Nap m) {

        if (m.getObjectId() != null)
            setObjectId(m.getObjectId());

        setBrightness(m.getBrightness());

        if (m.getName() != null)
            setName(m.getName());

        setBrightness(m.getBrightness());

        if(m.getDuration()!=null)
            setDuration(m.getDuration());

        if(m.getFace()==null)
            put("face", JSONObject.NULL);
        else
            put("face", m.getFace());

        if(m.getRemi()!=null)
            setRemi((Remi)m.getRemi());

        setVolumeEnd(m.getVolumeEnd());
        setVolumeStart(m.getVolumeStart());

        if(m.getMusicPathStart()!=null)
            setMusicPathStart(m.getMusicPathStart());

        if(m.getMusicPathEnd()!=null)
            setMusicPathEnd(m.getMusicPathEnd());

        setSleepAid(m.getSleepAid());
        setLengthEnd(m.getLengthEnd());
        setLengthStart(m.getLengthStart());
    }


    public void setLengthEnd(int length_min) {
        put("lengthEnd", length_min);
    }

    public int getLengthEnd() {
        return getInt("lengthEnd");
    }

    public void setLengthStart(int length_min) {
        put("lengthStart", length_min);
    }

    public int getLengthStart() {
        return getInt("lengthStart");
    }


    /**
     * Stored as an int, so callers pass a number rather than a boolean.
     */
    public void setSleepAid(int enabled) {
        put("sleepAid", enabled);
    }

    public int getSleepAid() {
        return getInt("sleepAid");
    }



    public void setName(String name) {
        put("name", name);
    }

    public String getName() {
        return getString("name");
    }

    /**
     * A null device is ignored rather than stored, so unlike Event.setRemi this setter cannot
     * clear the pointer.
     */
    public void setRemi(Remi r) {
        if (r != null)
            put("remi", r);
    }

    public ParseObject getRemi() {
        return this.getParseObject("remi");
    }


    public void setDuration(List<Integer> duration) {
        put("duration", duration);
    }

    public List<Integer> getDuration() {
        return getList("duration");
    }


    public void setVolumeStart(int volume) {
        put("volumeStart", volume);
    }

    public int getVolumeStart() {
        return getInt("volumeStart");
    }

    public void setVolumeEnd(int volume) {
        put("volumeEnd", volume);
    }

    public int getVolumeEnd() {
        return getInt("volumeEnd");
    }


    public String getMusicPathStart() {
        return this.getString("musicPathStart");
    }

    public String getMusicPathEnd() {
        return this.getString("musicPathEnd");
    }

    public void setMusicPathStart(String path) {
        put("musicPathStart", path);
    }

    public void setMusicPathEnd(String path) {
        put("musicPathEnd", path);
    }

    public int getBrightness() {
        return getInt("brightness");
    }


    public void setBrightness(int brightness) {
        put("brightness", brightness);
    }

    public ParseObject getFace() {
        return this.getParseObject("face");
    }

    /**
     * Stores JSONObject.NULL for a null face, so the key is saved as an explicit null rather than
     * left unchanged.
     */
    public void setFace(@Nullable Face face) {
        if (face == null)
            put("face", JSONObject.NULL);
        else
            put("face", face);
    }

}
