/*
 * Drives push-to-talk on the mic button from touch events, with the session manager's isTalking
 * flag as its state. A press sets the flag and either asks the running babyphone service to start
 * talking, or removes the old audio call and starts a talking babyphone two seconds later. A
 * release or cancel clears the flag and asks to stop talking, and it stops the babyphone when
 * babyphoneStarted is false.
 */
package com.app.urbanhello.fragments.main

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import com.app.urbanhello.R
import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.utils.HelperMethods
import org.greenrobot.eventbus.EventBus

internal class TalkTouchListener(
    val fragment: BabyphoneFragment
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The offline check runs on every event, not only on presses, and is skipped when the
        // activity is gone or finishing.
        if (fragment.activity != null && !fragment.activity?.isFinishing!!) {
            if (!RFragment.mSessionManager?.currentRemiUser?.online!!) {
                fragment.showOfflineREMIDialog()
                return false
            }
        }
        if (!RFragment.mSessionManager!!.isTalking) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (fragment.activity != null && !HelperMethods.isOnline(fragment.context)) {
                    MyMaterialAlertDialog.newInstance(
                        fragment.activity!!, fragment.getString(R.string.alert_attention),
                        fragment.getString(R.string.error_no_connection), null, null, null, true
                    )
                    // Consuming the press without setting isTalking means the later up event falls
                    // through to return false.
                    return true
                }

                if (fragment.context != null) {
                    fragment.activity?.runOnUiThread(ShowActiveMicRunnable(this))
                }

                fragment.messageLog.error("Btn talk : " + RFragment.mSessionManager!!.babyphoneStarted)
                if (RFragment.mSessionManager!!.babyphoneStarted) {
                    fragment.activity?.runOnUiThread(ShowRippleRunnable(this))
                    EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_START_TALKING))
                } else {
                    fragment.removeAudioCall()
                    // Handler() binds to the calling thread's looper, which is the UI thread for
                    // touch events.
                    Handler().postDelayed(StartTalkingRunnable(this), 2000)
                }
                // Set before any start completes, so AudioCallSaveCallback sees talking and posts
                // the socket info.
                RFragment.mSessionManager!!.isTalking = true
                return true
            }
        }
        // Not an else: the down branch returns, so this only sees later events, and a move while
        // talking returns false.
        if (RFragment.mSessionManager!!.isTalking) {
            if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
                fragment.activity?.runOnUiThread(ShowInactiveMicRunnable(this))
                fragment.messageLog.error("ACTION_CANCEL")
                // When the babyphone was brought up just for this talk, the release tears it down;
                // otherwise only the ripple hides and the service keeps running.
                if (!RFragment.mSessionManager!!.babyphoneStarted) {
                    EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_STOP_TALKING))
                    fragment.stopBabyphone()
                } else {
                    fragment.activity?.runOnUiThread(HideRippleRunnable(this))
                    EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_STOP_TALKING))

                }
                // Cleared last, so the next press starts again at the down branch.
                RFragment.mSessionManager!!.isTalking = false
                return true
            }
        }
        return false
    }
}
