package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse subclass "Music": one file on the device ("path" is its folder, "name" the file name
 * with ".mp3"); pointer "REMI" to its device, "publisher" set when it came from a store offer.
 */
@ParseClassName("Music")
public class Music extends ParseObject {

    public Music() {
    }

    public String getName() { return getString("name"); }
    public void setName(String name) { put("name", name); }

    public String getPath() { return getString("path"); }

    public int getIndex() { return getInt("index"); }

    /** 1..5: a download error, anything else: none. */
    public int getStatus() { return getInt("status"); }

    public ParseObject getPublisher() { return getParseObject("publisher"); }
}
