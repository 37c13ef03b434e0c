/*
 * An immutable event telling subscribers whether the device is now online.
 */
package com.app.urbanhello.events;

/**
 * Network connectivity changed.
 */
public class NetworkEvent {
    boolean online;

    public NetworkEvent(boolean online) {
        this.online = online;
    }

    public boolean getOnline() { return online; }
}
