/*
 * Stores a fetched Remi as the session's current Remi; a null result or an error leaves the
 * session unchanged.
 */
package com.app.urbanhello.fragments.main

import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.parse.GetCallback
import com.parse.ParseException

internal object IsRemiOnlineCallback : GetCallback<Remi> {

    override fun done(remi: Remi?, e: ParseException?) {
        if (remi != null) {
            RFragment.mSessionManager.currentRemiUser = remi
        }
    }
}
