/*
 * Makes the no-Wi-Fi icon invisible in the home fragment's view, and leaves the view unchanged
 * when it has no such icon.
 */
package com.app.urbanhello.fragments.main

import android.view.View
import android.widget.ImageView

import com.app.urbanhello.R

internal class HideNoWifiRunnable(private val callback: RemiSelectedSaveCallback) : Runnable {

    override fun run() {
        // The fragment must still have a view when this runs, because the view is read with !!.
        val ivNoWifi: ImageView? = callback.fragment.view!!.findViewById(R.id.iv_no_wifi)

        if (ivNoWifi != null) {
            ivNoWifi.visibility = View.INVISIBLE
        }
    }
}
