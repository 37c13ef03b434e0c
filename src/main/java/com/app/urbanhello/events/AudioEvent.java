package com.app.urbanhello.events;

/**
 * Sound level heard by the baby monitor (state 2: volume update).
 */
public class AudioEvent {
    int state;
    int volume;

    public AudioEvent() {
    }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public int getVolume() { return volume; }
    public void setVolume(int volume) { this.volume = volume; }
}
