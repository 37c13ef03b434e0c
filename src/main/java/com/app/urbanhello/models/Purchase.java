package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse subclass "Purchase": an offer bought by a user. "user" holds the user's objectId
 * (searched with whereContains), "offer" points at the ExternalOffer.
 */
@ParseClassName("Purchase")
public class Purchase extends ParseObject {

    public Purchase() {
    }

    public Purchase(ExternalOffer offer, User user) {
        put("offer", offer);
        if (user != null)
            put("user", user.getObjectId());
    }

    public ParseObject getOffer() { return getParseObject("offer"); }

    public String getUser() { return getString("user"); }
}
