/*
 * An event whose socketState code says what the socket did, with an error text when there is one.
 */
package com.app.urbanhello.events;

/**
 * News from the baby-monitor socket: 123 open, 124 stopped, 125 SIW, 126 error, 130 SOK, 131 restart.
 */
public class SocketEvent {
    int socketState;
    String error;

    /**
     * Leaves the state at 0 and the error null until the setters run.
     */
    public SocketEvent() {
    }

    public SocketEvent(int socketState, String error) {
        this.socketState = socketState;
        this.error = error;
    }

    public int getSocketState() { return socketState; }
    public void setSocketState(int socketState) { this.socketState = socketState; }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
}
