package com.app.urbanhello.fragments.main

import android.view.View
import com.app.urbanhello.R
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.app.urbanhello.utils.VuMeter
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject

internal class BabyphoneFragmentInit1<T : ParseObject>(
    val fragment: BabyphoneFragment
) : GetCallback<Remi> {

    override fun done(`object`: Remi?, e: ParseException?) {
        // On failure the current user becomes null. setView and listeners still run, but the
        // VuMeter setup is skipped.
        RFragment.mSessionManager!!.currentRemiUser = `object`
        fragment.setView()
        fragment.listeners()
        RFragment.mSessionManager!!.currentRemiUser?.let {
            val noiseNotificationThresholdInit = it.noiseNotificationThreshold
            fragment.messageLog?.error("noiseNotificationThresholdInit : $noiseNotificationThresholdInit")

            (fragment.view!!.findViewById<View>(R.id.vu_meter) as VuMeter?)?.setSensitivity((noiseNotificationThresholdInit.toDouble() / 255 * 100).toInt())
            (fragment.view!!.findViewById<View>(R.id.vu_meter) as VuMeter?)?.setOnSensitivityChangeListener(
                BabyphoneFragmentInit11(
                    this
                )
            )
        }

    }

}
