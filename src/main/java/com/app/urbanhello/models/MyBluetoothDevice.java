/*
 * Wraps an Android BluetoothDevice with an optional display name and defines equality by the
 * device's hardware address.
 */
package com.app.urbanhello.models;

import android.bluetooth.BluetoothDevice;

public class MyBluetoothDevice {
    private BluetoothDevice bluetoothDevice;
    private String deviceName;

    public MyBluetoothDevice(BluetoothDevice bluetoothDevice){
        this.bluetoothDevice = bluetoothDevice;
    }

    public MyBluetoothDevice(BluetoothDevice bluetoothDevice, String name){
        this.bluetoothDevice = bluetoothDevice;
        this.deviceName = name;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Equal only when both sides hold a device with a non-null address and those addresses match.
     * The display name is ignored, and a missing device or address on either side gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if( bluetoothDevice != null && bluetoothDevice.getAddress() != null && obj != null && obj instanceof MyBluetoothDevice ){
            MyBluetoothDevice o = (MyBluetoothDevice)obj;
            if( o.bluetoothDevice != null && o.bluetoothDevice.getAddress() != null ){
                return bluetoothDevice.getAddress().equals(o.getBluetoothDevice().getAddress());
            }
        }
        return false;
    }
}
