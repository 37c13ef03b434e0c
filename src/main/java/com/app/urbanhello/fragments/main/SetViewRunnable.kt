/*
 * Redraws the notification button on the UI thread once SetViewFetchCallback has stored the
 * fetched Remi. The active icon shows when the signed-in user's id is among the current Remi's
 * noise-notification subscribers, and the plain icon shows otherwise.
 */
package com.app.urbanhello.fragments.main

import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.app.urbanhello.R
import com.app.urbanhello.fragments.RFragment
import com.parse.ParseUser

/**
 *
 * SetViewRunnable class.
 *
 * Met à jour l'icône de notification selon l'abonnement de l'utilisateur connecté.
 */
class SetViewRunnable(private val parent:SetViewFetchCallback):Runnable{
    override fun run() {
        // A null subscriber list counts as not subscribed, so it falls through to the plain icon.
        if (RFragment.mSessionManager!!.currentRemiUser?.noiseNotificationSubscribers != null && RFragment.mSessionManager!!.currentRemiUser?.noiseNotificationSubscribers?.contains(ParseUser.getCurrentUser().objectId)!!) {
            val btnNotification = parent.fragment.view!!.findViewById<ImageView>(R.id.btn_notification)
            // A layout without btn_notification leaves the icon unchanged.
            if (btnNotification != null) {
                btnNotification
                        .setImageDrawable(ContextCompat.getDrawable(parent.fragment.context!!, R.drawable.ic_notification_actif))
            }
        } else {
            val btnNotification = parent.fragment.view!!.findViewById<ImageView>(R.id.btn_notification)
            if (btnNotification != null) {
                btnNotification
                        .setImageDrawable(ContextCompat.getDrawable(parent.fragment.context!!, R.drawable.ic_notification))
            }
        }
    }
}
