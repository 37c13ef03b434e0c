package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse subclass "FaceExtra", registered at start-up; nothing reads it.
 */
@ParseClassName("FaceExtra")
public class FaceExtra extends ParseObject {

    public FaceExtra() {
    }
}
