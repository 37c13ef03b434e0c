package com.app.urbanhello.fragments.main

import android.view.View
import com.app.urbanhello.fragments.RFragment

/**
 *
 * NotificationClickListener class.
 *
 * Active ou désactive les notifications de bruit du Remi courant pour l'utilisateur connecté.
 */
class NotificationClickListener(val fragment: BabyphoneFragment):View.OnClickListener{
    override fun onClick(view: View?) {
        fragment.messageLog.error("mCurrentRemi : " + RFragment.mSessionManager?.currentRemiUser?.name)
        // An offline Remi shows the dialog instead; the subscriber toggle only happens for an
        // online Remi, after a fresh fetch.
        if (fragment.activity != null && !fragment.activity!!.isFinishing && !RFragment.mSessionManager?.currentRemiUser?.online!!) {

            fragment.showOfflineREMIDialog()
            return
        }

        RFragment.mSessionManager!!.currentRemiUser?.fetchInBackground(NotificationRemiFetchCallback(this))
    }
}
