package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse subclass "Tips": one tip with one text column per language code ("en", "fr", ...).
 */
@ParseClassName("Tips")
public class Tips extends ParseObject {

    public Tips() {
    }

    /** The text in that language, or the English one when it has none. */
    public String getTip(String language) {
        String tip = getString(language);
        return tip != null ? tip : getString("en");
    }
}
