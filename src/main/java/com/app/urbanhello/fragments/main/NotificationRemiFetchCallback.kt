package com.app.urbanhello.fragments.main

import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser

/**
 *
 * NotificationRemiFetchCallback class.
 *
 * Ajoute ou retire l'utilisateur connecté des abonnés aux notifications de bruit, puis sauvegarde le Remi.
 */
class NotificationRemiFetchCallback(val parent: NotificationClickListener):GetCallback<Remi>{
    override fun done(remi: Remi?, e: ParseException?) {

        // The fetched Remi replaces the session's copy before toggling, so the toggle works on
        // server state; a failed fetch leaves the session's copy and toggles nothing.
        RFragment.mSessionManager!!.currentRemiUser = remi ?: return

        // Toggle: a subscribed user is removed; anyone else is added, including when the Remi has
        // no subscriber list.
        if (RFragment.mSessionManager!!.currentRemiUser?.noiseNotificationSubscribers != null && RFragment.mSessionManager!!.currentRemiUser?.noiseNotificationSubscribers?.contains(ParseUser.getCurrentUser().objectId)!!) {

            RFragment.mSessionManager!!.currentRemiUser?.removeNoiseNotificationSubscribers(ParseUser.getCurrentUser().objectId)

        } else {

            RFragment.mSessionManager!!.currentRemiUser?.addNoiseNotificationSubscribers(ParseUser.getCurrentUser().objectId)
        }

        parent.fragment.messageLog.error("Subs : " + RFragment.mSessionManager!!.currentRemiUser!!.noiseNotificationSubscribers?.toString())

        RFragment.mSessionManager!!.currentRemiUser?.saveInBackground(NotificationSaveCallback(this))
    }
}
