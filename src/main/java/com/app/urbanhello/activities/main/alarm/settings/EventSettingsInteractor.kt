/*
 * Fetches a face object in the background and passes whatever the fetch returns to the listener
 * given at construction, ignoring any exception.
 */
package com.app.urbanhello.activities.main.alarm.settings

import com.app.urbanhello.models.Face
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject

class EventSettingsInteractor(eventSettingsListener: EventSettingsListener?) : IEventSettingsInteractor {
    private var mCallback: EventSettingsListener? = eventSettingsListener
    override fun getFace(face: ParseObject?) {
        // A null face starts no fetch, so the listener is never called for it.
        face?.fetchInBackground(object : GetCallback<Face> {
            override fun done(fetchedFace: Face?, e: ParseException?) {
                mCallback?.onGetFace(fetchedFace)
            }
        })
    }
}
