/*
 * Bridges the wifi checker screen and its interactor. Each askForRemiRSSI call starts one
 * interactor request with a new listener, which passes the reading to the view's updateRSSIValue.
 */
package com.app.urbanhello.activities.wifiChecker

import android.util.Log

class WifiCheckerPresenter( view : IWifiCheckerView) : IWifiCheckerPresenter {

    private var mView: IWifiCheckerView? = view
    private var mInteractor : WifiCheckerInteractor? = WifiCheckerInteractor()

    override fun askForRemiRSSI() {
        Log.e("WifiCheckerPresenter", "askForRemiRSSI")
        mInteractor?.getRemiRSSI(object : IWifiCheckerListener {
            // rssi is the signal strength value, and -1 means no reading.
            override fun onGetRemiRSSI(rssi: Int) {
                Log.e("WifiCheckerPresenter", "onGetRemiRSSI : $rssi")
                mView?.updateRSSIValue(rssi)
            }
        })
    }
}
