package com.app.urbanhello.fragments.main

import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback

internal class RemiSelectedCurrentUserSaveCallback(private val callback: RemiSelectedSaveCallback) :
    SaveCallback {

    /**
     * Runs after the user save whatever its outcome, then re-fetches the user's currentRemi
     * pointer to load its full data.
     */
    override fun done(e: ParseException?) {
        val remiUser: ParseObject? = ParseUser.getCurrentUser().getParseObject("currentRemi")

        if (remiUser != null) {
            remiUser.fetchInBackground(
                object : GetCallback<Remi> {
                    override fun done(remi: Remi?, e: ParseException?) {
                        if (remi != null) {
                            val fragment: HomeFragment = callback.fragment

                            if (RFragment.mSessionManager != null) {
                                RFragment.mSessionManager.currentRemiUser = remi
                            }

                            // Old faces give way to a new empty list before getFaces reloads it
                            // for the new Remi; the face pager keeps the old one until then.
                            if (RFragment.mSessionManager.faceList != null) {
                                RFragment.mSessionManager.setListFaces(ArrayList())
                            }

                            if (fragment.mParseManager != null) {
                                fragment.mParseManager.getFaces()
                            }
                        }

                        // This ends the switch, so page changes save faces again and the carousel
                        // takes taps; a failed fetch ends it too.
                        RFragment.mSessionManager.isSwitching = false
                    }
                }
            )
        }
    }
}
