package com.app.urbanhello.fragments.main

import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.parse.GetCallback
import com.parse.ParseException

/**
 *
 * SetViewFetchCallback class.
 *
 * Enregistre le Remi chargé puis met à jour l'icône de notification sur le thread UI.
 */
class SetViewFetchCallback(val fragment:BabyphoneFragment):GetCallback<Remi> {

    override fun done(remi: Remi?, e: ParseException?) {
        // A failed fetch leaves the session's Remi in place; the icon is then drawn from it.
        if (remi != null) RFragment.mSessionManager!!.currentRemiUser = remi
        if (fragment.activity != null) {
            // The icon update is posted to the UI thread and skipped when the fragment has no
            // activity.
            fragment.activity!!.runOnUiThread(SetViewRunnable(this))
        }
    }
}
