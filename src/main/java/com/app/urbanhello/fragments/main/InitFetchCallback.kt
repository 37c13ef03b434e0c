package com.app.urbanhello.fragments.main

import com.app.urbanhello.R
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.app.urbanhello.utils.VuMeter
import com.parse.GetCallback
import com.parse.ParseException

internal class InitFetchCallback(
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

            fragment.view!!.findViewById<VuMeter>(R.id.vu_meter)?.setSensitivity((noiseNotificationThresholdInit.toDouble() / 255 * 100).toInt())
            fragment.view!!.findViewById<VuMeter>(R.id.vu_meter)?.setOnSensitivityChangeListener(
                SensitivityChangeListener(
                    this
                )
            )
        }

    }

}
