package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse subclass "temp_logs", registered at start-up; temperatures now live in noise_logs.
 */
@ParseClassName("temp_logs")
public class TempLog extends ParseObject {

    public TempLog() {
    }
}
