/*
 * Asks the current Remi for its signal strength by saving a push_rssi command. It then refetches
 * the object and reports its rssi to the listener. It reports -1 when the fetch fails, returns
 * nothing, or finds the Remi offline.
 */
package com.app.urbanhello.activities.wifiChecker

import android.util.Log

import com.app.urbanhello.managers.SessionManager
import com.app.urbanhello.models.Remi
import com.parse.GetCallback

import java.util.Random

class WifiCheckerInteractor : IWifiCheckerInteractor {

    override fun getRemiRSSI(listener: IWifiCheckerListener?) {
        // With no Remi in the session, nothing is saved or fetched and the listener is never
        // called.
        var remi: Remi? = SessionManager.getInstance()?.currentRemiUser
        Log.e("WifiCheckerInteractor", "getRemiRSSI")
        // nextInt(100) gives a suffix from 0 to 99.
        remi?.cmd = "push_rssi:${Random().nextInt(100)}"
        remi?.saveInBackground()

        remi?.fetchInBackground(GetCallback<Remi> { element, e ->
            remi = element
            if (remi != null && e == null && remi!!.online) {
                // A successful fetch replaces the Remi stored in the session.
                SessionManager.getInstance()?.setCurrentRemiUser(remi)
                listener?.onGetRemiRSSI(remi!!.rssi)
            } else  {
                listener?.onGetRemiRSSI(-1)
            }
        })

    }
}
