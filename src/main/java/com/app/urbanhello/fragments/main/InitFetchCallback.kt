package com.app.urbanhello.fragments.main

import android.view.View
import com.app.urbanhello.R
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.app.urbanhello.utils.VuMeter
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject

internal class InitFetchCallback<T : ParseObject>(
    val fragment: BabyphoneFragment
) : GetCallback<Remi> {

    override fun done(`object`: Remi?, e: ParseException?) {
        // On failure the session keeps the Remi it had, and the screen is set up from it. A late
        // answer, once the tab is left, finds no view to set up.
        if (`object` != null) RFragment.mSessionManager!!.currentRemiUser = `object`
        if (fragment.view == null) return
        fragment.setView()
        fragment.listeners()
        RFragment.mSessionManager!!.currentRemiUser?.let {
            val noiseNotificationThresholdInit = it.noiseNotificationThreshold
            fragment.messageLog?.error("noiseNotificationThresholdInit : $noiseNotificationThresholdInit")

            (fragment.view!!.findViewById<View>(R.id.vu_meter) as VuMeter?)?.setSensitivity((noiseNotificationThresholdInit.toDouble() / 255 * 100).toInt())
            (fragment.view!!.findViewById<View>(R.id.vu_meter) as VuMeter?)?.setOnSensitivityChangeListener(
                SensitivityChangeListener(
                    this
                )
            )
        }

    }

}
