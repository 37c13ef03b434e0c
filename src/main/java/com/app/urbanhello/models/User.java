/*
 * Typed accessors over the Parse user row. The private set helper turns null into removal of the
 * key for object fields, while the primitive setters always call put. Getters of absent keys
 * return the Parse defaults: null, false or 0.
 */
package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseUser;

import org.json.JSONArray;

import java.util.Date;

/**
 * ParseUser subclass ("_User"). "remis" holds the objectIds of the user's devices and
 * "currentRemi" points at the one shown.
 */
@ParseClassName("_User")
public class User extends ParseUser {

    public User() {
    }

    /**
     * Same rule as in Remi: null clears the column instead of reaching put.
     */
    private void set(String key, Object value) {
        if (value == null)
            remove(key);
        else
            put(key, value);
    }

    public String getFirstName() { return getString("firstName"); }
    public void setFirstName(String firstName) { set("firstName", firstName); }

    public String getLastName() { return getString("lastName"); }
    public void setLastName(String lastName) { set("lastName", lastName); }

    public String getTimezone() { return getString("timezone"); }
    public void setTimezone(String timezone) { set("timezone", timezone); }

    public String getLanguage() { return getString("language"); }
    public void setLanguage(String language) { set("language", language); }

    /**
     * The cast assumes the "currentRemi" pointer holds a Remi; an absent key gives null.
     */
    public Remi getCurrentRemi() { return (Remi) getParseObject("currentRemi"); }
    public void setCurrentRemi(Remi remi) { set("currentRemi", remi); }

    /**
     * Calls put directly, bypassing set, so a null here is not turned into a removal.
     */
    public void setArrayListRemi(JSONArray remis) { put("remis", remis); }

    public boolean getDebug() { return getBoolean("debug"); }
    public boolean getDebugUser() { return getBoolean("debugUser"); }

    /** true: Fahrenheit. */
    public boolean getTempFormat() { return getBoolean("tempFormat"); }
    /**
     * Primitive setter, so false is stored as a value, not removed.
     */
    public void setTempFormat(boolean tempFormat) { put("tempFormat", tempFormat); }

    public boolean getShouldRate() { return getBoolean("shouldRate"); }
    public void setShouldRate(boolean shouldRate) { put("shouldRate", shouldRate); }

    public Date getRatingDate() { return getDate("ratingDate"); }
    /**
     * Passing null removes the date, after which getRatingDate returns null.
     */
    public void setRatingDate(Date ratingDate) { set("ratingDate", ratingDate); }

    /**
     * Reads 0 while never set, so counting starts from zero.
     */
    public int getRateAttemptCount() { return getInt("rateAttemptCount"); }
    public void setRateAttemptCount(int count) { put("rateAttemptCount", count); }

    public int getRating() { return getInt("rating"); }
    public void setRating(int rating) { put("rating", rating); }

    public String getMessage() { return getString("message"); }
    public void setMessage(String message) { set("message", message); }
}
