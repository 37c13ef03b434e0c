package com.app.urbanhello.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse subclass "Audio_Call": one baby-monitor session made by the startAudioCall cloud function,
 * with the relay's ip and port; pointer "REMI" to the device.
 */
@ParseClassName("Audio_Call")
public class AudioCall extends ParseObject {

    public AudioCall() {
    }

    public String getIp() { return getString("ip"); }

    public int getPort() { return getInt("port"); }

    public boolean getCallState() { return getBoolean("callState"); }
    public void setCallState(boolean callState) { put("callState", callState); }
}
