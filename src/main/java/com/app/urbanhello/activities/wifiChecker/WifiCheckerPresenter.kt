package com.app.urbanhello.activities.wifiChecker

import android.util.Log

class WifiCheckerPresenter( view : IWifiCheckerView) : IWifiCheckerPresenter {

    private var mView: IWifiCheckerView? = view
    private var mInteractor : WifiCheckerInteractor? = WifiCheckerInteractor()

    /**
     * Called every 5 seconds from the activity's scheduler thread. Each call sends one request
     * with a new listener.
     */
    override fun askForRemiSSID() {
        Log.e("WifiCheckerPresenter", "askForRemiSSID")
        mInteractor?.getRemiSSID(object : IWifiCheckerListener {
            // Despite its name, ssid holds the signal strength value, and -1 means no reading.
            override fun onGetRemiSSID(ssid: Int) {
                Log.e("WifiCheckerPresenter", "onGetRemiSSID : $ssid")
                mView?.updateRSSIValue(ssid)
            }
        })
    }
}
