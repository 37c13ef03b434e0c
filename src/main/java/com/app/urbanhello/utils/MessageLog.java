/*
 * Sends error messages to Android's log under the tag given at construction; a null message logs
 * as "null".
 */
package com.app.urbanhello.utils;

import android.util.Log;

/**
 * Logs under one tag.
 */
public class MessageLog {

    private final String tag;

    public MessageLog(String tag) {
        this.tag = tag;
    }

    public void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
