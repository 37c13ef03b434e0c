package com.app.urbanhello.tasks

import android.os.AsyncTask
import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.services.BackgroundBabyphoneService
import org.greenrobot.eventbus.EventBus

/**
 * Identifies the phone to the relay: "SIDS" followed by the session id (the Audio_Call objectId)
 * and the peer id, both 10 characters. The relay answers SIO, SIW or SIE.
 */
class SendIdsTask : AsyncTask<BackgroundBabyphoneService, Void, Void>() {

    override fun doInBackground(vararg params: BackgroundBabyphoneService): Void? {
        val service = params[0]
        try {
            service.getdOut()?.write((service.getsIds() + service.sessionId + service.peerId).toByteArray())
            service.getdOut()?.flush()
        } catch (e: Exception) {
            service.sendErrorEvent(e.message)
            EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_NEED_RESTART))
        }
        return null
    }
}
