package com.app.urbanhello.models;

import com.google.gson.annotations.SerializedName;

/**
 * One Wi-Fi network of the device's scan list, read with Gson from {"a":signal,"b":ssid,"c":security}.
 */
public class WifiHotspot {

    /** Signal quality 0..100. */
    @SerializedName("a")
    public short mSignal;

    /** SSID */
    @SerializedName("b")
    public String mName;

    /** 0 open, 1 secured. */
    @SerializedName("c")
    public int mSecurity;

    public short getSignal() { return mSignal; }

    public String getName() { return mName; }

    public int getSecurity() { return mSecurity; }
}
