package com.app.urbanhello.activities.wifiChecker

interface IWifiCheckerListener {

    /**
     * rssi holds the signal strength in dBm, or -1 when the device is offline or unreachable.
     */
    fun onGetRemiRSSI(rssi: Int)
}
