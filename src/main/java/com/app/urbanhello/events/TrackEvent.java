package com.app.urbanhello.events;

/**
 * Asks the tracker screen for an action (tag 3: open the history).
 */
public class TrackEvent {
    int tag;

    public TrackEvent(int tag) {
        this.tag = tag;
    }

    public int getTag() { return tag; }
    public void setTag(int tag) { this.tag = tag; }
}
