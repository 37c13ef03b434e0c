/*
 * A mutable event: eventState says what happened, and the list, payload or pos field carries the
 * matching data.
 */
package com.app.urbanhello.events;

import com.app.urbanhello.models.MyBluetoothDevice;

import java.util.List;

/**
 * Bluetooth news: 3 write sequence done, 4 service found, 5 service not found, 6 connected,
 * 7 disconnected, 10 devices discovered, 11 device picked (pos); -1 a payload only.
 */
public class BleEvent {
    public static final int BLE_EVENT_REMI_DISCOVERED = 10;
    public static final int BLE_EVENT_REMI_SELECTED = 11;
    /**
     * Stays -1 unless setEventState is called.
     */
    int eventState = -1;
    /**
     * Null unless setBluetoothDevices is called.
     */
    List<MyBluetoothDevice> bluetoothDevices;
    String payload;
    /**
     * Stays -1 when no device position was given.
     */
    int pos = -1;

    public BleEvent() {
    }

    public int getEventState() { return eventState; }
    public void setEventState(int eventState) { this.eventState = eventState; }

    public List<MyBluetoothDevice> getBluetoothDevices() { return bluetoothDevices; }
    public void setBluetoothDevices(List<MyBluetoothDevice> bluetoothDevices) { this.bluetoothDevices = bluetoothDevices; }

    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }

    public int getPos() { return pos; }
    public void setPos(int pos) { this.pos = pos; }
}
