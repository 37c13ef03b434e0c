package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * Parse subclass "Face": a face the device can show. index is its place in the sorted list.
 */
@ParseClassName("Face")
public class Face extends ParseObject {

    public Face() {
    }

    public int getIndex() { return getInt("index"); }

    /** Full picture shown in the face pager. */
    public ParseFile getPicture() { return getParseFile("picture"); }

    /** Small icon used in lists and charts. */
    public ParseFile getIcon() { return getParseFile("icon"); }
}
