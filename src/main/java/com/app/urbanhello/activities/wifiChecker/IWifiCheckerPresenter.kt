package com.app.urbanhello.activities.wifiChecker

interface IWifiCheckerPresenter {

    /**
     * Asks the device for a new signal reading; the answer goes to the view.
     */
    fun askForRemiRSSI()
}
