package com.app.urbanhello.activities.wifiChecker

interface IWifiCheckerView {

    /**
     * value is the device's signal strength in dBm, or -1 when there is no reading.
     */
    fun updateRSSIValue(value: Int)
}
