/*
 * Turns a VuMeter sensitivity percentage into the current Remi's 0..255 noise threshold, posts it
 * to the baby service, then saves the Remi. InitFetchCallback sets up the inverse mapping.
 */
package com.app.urbanhello.fragments.main

import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.utils.VuMeter
import org.greenrobot.eventbus.EventBus

internal class SensitivityChangeListener(
    private val callback: InitFetchCallback
) : VuMeter.OnSensitivityChangeListener {

    override fun onSensitivityChanged(sensitivity: Int) {
        callback.fragment.messageLog?.error("Vue meter sensivity : $sensitivity")
        // Example: 50 gives 50*255/100 = 127.5, truncated to 127.
        RFragment.mSessionManager!!.currentRemiUser?.noiseNotificationThreshold = (sensitivity.toDouble() * 255 / 100).toInt()
        // A sensitivity of 1 would give 2; it is forced to 0 instead.
        if (sensitivity == 1) {
            RFragment.mSessionManager!!.currentRemiUser?.noiseNotificationThreshold = 0
        }
        RFragment.mSessionManager?.currentRemiUser?.let {
            // With the maximum of 255 the event carries 255*257 = 65535.
            val noiseNotificationThreshold = it.noiseNotificationThreshold
            // Scale the 0..255 threshold to the 16-bit range
            EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_LIMITE_VALUE, noiseNotificationThreshold * 257))

            RFragment.mSessionManager?.currentRemiUser?.saveInBackground()
        }
    }


}
