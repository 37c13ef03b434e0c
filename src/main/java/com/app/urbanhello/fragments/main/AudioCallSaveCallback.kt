/*
 * Completes the start of an audio call once its AudioCall record is saved. The call's ip, port and
 * objectId are either sent out as a socket-info event or, if the session has already ended, the
 * babyphone is stopped.
 */
package com.app.urbanhello.fragments.main

import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.AudioCall
import com.parse.ParseException
import com.parse.SaveCallback
import org.greenrobot.eventbus.EventBus

internal class AudioCallSaveCallback(
    private val callback: StartAudioCallCallback,
    private val audioCall: AudioCall
) : SaveCallback {

    /**
     * The save error is not checked, so the event is built and the view refreshed whatever the
     * save's outcome.
     */
    override fun done(e: ParseException?) {
        val event = BabyServiceEvent(BabyServiceEvent.BABY_EVENT_SOCKET_INFO)
        event.ip = audioCall.ip
        event.port = audioCall.port
        event.objId = audioCall.objectId
        event.setOnlyTalking(callback.onlyTalking)
        // If the talk button was released while the call was being set up, both flags are now
        // false, so the call is torn down instead of connected.
        if (!RFragment.mSessionManager!!.isBabyphoneStarted() && !RFragment.mSessionManager!!.isTalking) {
            callback.fragment.stopBabyphone()
        } else {
            EventBus.getDefault().post(event)
        }

        callback.fragment.setView()
    }

}
