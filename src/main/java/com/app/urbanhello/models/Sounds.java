package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse subclass "Sounds": the built-in sound catalogue. name has no ".mp3";
 * type 0 = sleeping sound, 1 = wake-up sound.
 */
@ParseClassName("Sounds")
public class Sounds extends ParseObject {

    public Sounds() {
    }

    public String getName() { return getString("name"); }

    public int getType() { return getInt("type"); }
}
