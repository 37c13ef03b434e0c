package com.app.urbanhello.events;

/**
 * The objectId of the face picked for an alarm or nap (null: none).
 */
public class AlarmFacePickedEvent {
    String face;

    public AlarmFacePickedEvent(String face) {
        this.face = face;
    }

    public String getFace() { return face; }
}
