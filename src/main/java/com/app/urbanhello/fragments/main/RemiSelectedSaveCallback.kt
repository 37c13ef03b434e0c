/*
 * Once the selection save finishes, hides the no-Wi-Fi icon on the UI thread when the fragment is
 * attached, then saves the current user, whose callback reloads the Remi and its faces.
 */
package com.app.urbanhello.fragments.main

import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback

internal class RemiSelectedSaveCallback(val fragment: HomeFragment) : SaveCallback {

    override fun done(e: ParseException?) {
        if (fragment.activity != null) {
            fragment.activity!!.runOnUiThread(HideNoWifiRunnable(this))
        }

        ParseUser.getCurrentUser().saveInBackground(RemiSelectedCurrentUserSaveCallback(this))
    }
}
