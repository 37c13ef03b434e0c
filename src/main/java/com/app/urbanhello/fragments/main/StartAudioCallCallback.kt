/*
 * Receives the AudioCall returned by a cloud function, stores it on the fragment, marks it in call
 * and saves it; AudioCallSaveCallback then finishes the setup.
 */
package com.app.urbanhello.fragments.main

import com.app.urbanhello.models.AudioCall
import com.parse.FunctionCallback
import com.parse.ParseException

internal class StartAudioCallCallback(
    val fragment: BabyphoneFragment,
    val onlyTalking: Boolean
) : FunctionCallback<AudioCall> {

    override fun done(result: AudioCall?, e: ParseException?) {
        // On error nothing happens, so fragment.mAudioCall keeps its previous value.
        if (e == null) {
            fragment.mAudioCall = result
            fragment.mAudioCall?.setCallState(true)
            fragment.mAudioCall?.saveInBackground(
                AudioCallSaveCallback(
                    this,
                    result!!
                )
            )

        }
    }
}
