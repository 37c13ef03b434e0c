package com.app.urbanhello.tasks

import android.os.AsyncTask
import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.events.SocketEvent
import com.app.urbanhello.services.BackgroundBabyphoneService
import org.greenrobot.eventbus.EventBus
import java.io.DataOutputStream
import java.net.Socket

/**
 * Opens the TCP connection to the audio relay, hands its output stream to the service, starts the
 * service's reader and posts socket state 123, on which the manager asks the service to send its ids.
 */
class OpenSocketConnectionTask : AsyncTask<BackgroundBabyphoneService, Void, Void>() {

    override fun doInBackground(vararg params: BackgroundBabyphoneService): Void? {
        val service = params[0]
        try {
            val socket = Socket(service.dstAddress, service.dstPort)
            service.socket = socket
            service.setdOut(DataOutputStream(socket.getOutputStream()))
            service.setInteruptedThread(false)
            service.socketListener()
            service.socketState = 123
            EventBus.getDefault().post(SocketEvent(123, null))
        } catch (e: Exception) {
            // The manager restarts the session on its next tick
            service.sendErrorEvent(e.message)
            EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_NEED_RESTART))
        }
        return null
    }
}
