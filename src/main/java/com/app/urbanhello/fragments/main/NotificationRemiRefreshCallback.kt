package com.app.urbanhello.fragments.main

import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.app.urbanhello.R
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Remi
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser

/**
 *
 * NotificationRemiRefreshCallback class.
 *
 * Met à jour l'icône de notification selon l'abonnement de l'utilisateur connecté.
 */
class NotificationRemiRefreshCallback(private val parent: NotificationSaveCallback):GetCallback<Remi> {
    override fun done(remi: Remi?, e: ParseException?) {
        // A failed fetch leaves the session's Remi, with the toggle just saved, in place.
        if (remi != null) RFragment.mSessionManager!!.currentRemiUser = remi
        // The user may have left the screen while the save and the fetch ran.
        if (parent.parent.parent.fragment.view == null) return

        // Active icon when the current user's id is in the subscriber list; a null list shows the
        // inactive icon.
        if (RFragment.mSessionManager!!.currentRemiUser?.noiseNotificationSubscribers != null && RFragment.mSessionManager!!.currentRemiUser?.noiseNotificationSubscribers?.contains(ParseUser.getCurrentUser().objectId)!!) {

            // The fragment is reached through three parent links: save callback, fetch callback,
            // click listener.
            val btnNotification = parent.parent.parent.fragment.view!!.findViewById<ImageView>(R.id.btn_notification)
            // Null when the button is absent from the layout; the icon is then left unchanged.
            if (btnNotification != null) {
                btnNotification
                        .setImageDrawable(ContextCompat.getDrawable(parent.parent.parent.fragment.context!!, R.drawable.ic_notification_actif))
            }

        } else {

            val btnNotification = parent.parent.parent.fragment.view!!.findViewById<ImageView>(R.id.btn_notification)

            if (btnNotification != null) {
                btnNotification
                        .setImageDrawable(ContextCompat.getDrawable(parent.parent.parent.fragment.context!!, R.drawable.ic_notification))
            }

        }
    }
}
