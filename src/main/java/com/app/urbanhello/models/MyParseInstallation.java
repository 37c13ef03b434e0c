package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseInstallation;

/**
 * The app's installation row; "user" holds the user's objectId (queried that way).
 */
@ParseClassName("_Installation")
public class MyParseInstallation extends ParseInstallation {

    public MyParseInstallation() {
    }

    public void setGCMSenderID(String senderId) { put("GCMSenderId", senderId); }

    public void setUser(User user) { put("user", user.getObjectId()); }
}
