/*
 * Handles a tap on the babyphone start button through ordered guards. A babyphone session under a
 * name other than the current Remi's shows an alert, and an offline current Remi shows the offline
 * dialog; both return early. Past them, the tap either starts listening (progress dialog, start
 * event, started flag, audio-call removal, delayed runnable) or stops the babyphone.
 */
package com.app.urbanhello.fragments.main

import android.app.Activity
import android.os.Handler
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.fragments.RFragment
import org.greenrobot.eventbus.EventBus

/**
 *
 * StartClickListener class.
 *
 * Listener sur le bouton démarrer babyphone.
 */
class StartClickListener(val fragment:BabyphoneFragment):View.OnClickListener{
    override fun onClick(view: View) {
        // Blocks when a babyphone is started and its session name differs from the current Remi's
        // name; with no current Remi, the session name is compared against an empty string.
        if (fragment.activity != null && !fragment.activity!!.isFinishing && RFragment.mSessionManager?.babyphoneStarted!!
                && RFragment.mSessionManager?.currentUserBabyphoneSession != (RFragment.mSessionManager!!.currentRemiUser?.name ?: "")) {
            MyCustomAlert()
                    .build(fragment.activity as Activity)
                    .title(fragment.getString(R.string.alert_attention))
                    .content(fragment.getString(R.string.baby_already_in_use) + " "
                            + RFragment.mSessionManager!!.currentUserBabyphoneSession)
                    .icon(R.drawable.ic_warning_black_24dp)
                    .boutonPositiveText(fragment.getString(R.string.action_close))
                    .show()

            return
        }

        if (fragment.activity != null && !fragment.activity!!.isFinishing && RFragment.mSessionManager?.currentRemiUser != null && !RFragment.mSessionManager?.currentRemiUser?.online!!) {
            fragment.showOfflineREMIDialog()

            return
        }

        if (fragment.activity != null && !fragment.activity!!.isFinishing && RFragment.mSessionManager?.currentRemiUser != null && !RFragment.mSessionManager?.currentRemiUser?.online!!) {

            fragment.materialDialog = MaterialDialog.Builder(fragment.activity!!)
                    .title(fragment.activity?.getString(R.string.wifi_off_title)!!)
                    .content(fragment.getString(R.string.offline_due_to_event))
                    .positiveText(fragment.getString(R.string.action_close))
                    .onPositive(OfflineDialogDismissCallback)
                    .show()
        }

        // Starts only when showKeyMissingDialog returns true and no babyphone is started yet;
        // every other case, including an already started babyphone, goes to stopBabyphone.
        if (fragment.showKeyMissingDialog() && !RFragment.mSessionManager!!.babyphoneStarted && fragment.activity != null && fragment.isAdded) {

            fragment.materialDialog = MaterialDialog.Builder(fragment.activity!!)
                    .content(fragment.getString(R.string.connecting_to_babyphone))
                    .progress(true, 0)
                    .show()

            EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_START_LISTENING))

            // Set right after the start event is posted, so a later tap no longer takes this start
            // branch.
            RFragment.mSessionManager!!.setIsBabyphoneStarted(true)

            fragment.removeAudioCall()

            // StartBabyphoneRunnable runs 2000 ms later, posted to the looper of the thread
            // handling the click.
            Handler().postDelayed(StartBabyphoneRunnable(this),2000)
        } else {
            fragment.stopBabyphone()
        }

        // Reached after both start and stop, but not after either guard's early return.
        fragment.setView()
    }
}
