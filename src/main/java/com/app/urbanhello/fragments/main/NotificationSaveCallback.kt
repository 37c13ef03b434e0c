package com.app.urbanhello.fragments.main

import com.app.urbanhello.fragments.RFragment
import com.parse.ParseException
import com.parse.SaveCallback

/**
 *
 * NotificationSaveCallback class.
 *
 * Recharge le Remi courant après la sauvegarde des abonnés.
 */
class NotificationSaveCallback(val parent: NotificationRemiFetchCallback):SaveCallback{
    override fun done(e: ParseException?) {
        // Fetches again after saving so the icon reflects the stored subscriber list.
        RFragment.mSessionManager!!.currentRemiUser?.fetchInBackground(NotificationRemiRefreshCallback(this))
    }
}
