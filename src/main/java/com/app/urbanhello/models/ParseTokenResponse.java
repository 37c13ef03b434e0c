package com.app.urbanhello.models;

/**
 * Session token handed to the device during setup, sent as JSON with Gson.
 */
public class ParseTokenResponse {

    private String sessionToken;
    private String objectId;

    public ParseTokenResponse() {
    }

    public ParseTokenResponse(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() { return sessionToken; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
}
