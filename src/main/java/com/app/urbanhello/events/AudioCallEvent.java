package com.app.urbanhello.events;

import com.app.urbanhello.models.AudioCall;

/**
 * Carries the audio call of a baby-monitor session.
 */
public class AudioCallEvent {
    AudioCall audioCall;

    public AudioCallEvent(AudioCall audioCall) {
        this.audioCall = audioCall;
    }

    public AudioCall getAudioCall() { return audioCall; }
}
