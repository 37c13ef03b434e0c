package com.app.urbanhello.events;

/**
 * A state code for the screens (0 timeout, 6 add alarm, 15 Bluetooth off, 16 GPS off, 18 chart,
 * 19 music, 29 sound download ended with code = soundsSync), with the poster's tag or a message.
 */
public class MessageEvent {
    int state = -1;
    int code;
    String TAG;
    String message;

    public MessageEvent(int state) {
        this.state = state;
    }

    public MessageEvent(int state, String tag) {
        this.state = state;
        this.TAG = tag;
    }

    public MessageEvent(int state, int code) {
        this.state = state;
        this.code = code;
    }

    public MessageEvent(String message) {
        this.message = message;
    }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }

    public String getTAG() { return TAG; }
    public void setTAG(String TAG) { this.TAG = TAG; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
