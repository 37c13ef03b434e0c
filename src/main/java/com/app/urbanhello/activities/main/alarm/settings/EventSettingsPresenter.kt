/*
 * Relays face requests to an interactor built with this presenter as its listener, then pushes the
 * fetched face back to the view through setFace.
 */
package com.app.urbanhello.activities.main.alarm.settings

import android.util.Log
import com.app.urbanhello.models.Face
import com.parse.ParseObject

class EventSettingsPresenter(view: IEventSettingsView): IEventSettingsPresenter,  EventSettingsListener {

    private var mView: IEventSettingsView? = null
    /**
     * Built with this presenter as listener, so the fetch result arrives in onGetFace below.
     */
    private var mInteractor: EventSettingsInteractor? = EventSettingsInteractor(this)

    init {
        mView = view
    }

    override fun getFace(face: ParseObject?) {
        Log.e("EventSettingsPresenter", "getFaceCalled")
        mInteractor?.getFace(face)
    }

    override fun onGetFace(face: Face?) {
        Log.e("EventSettingsPresenter", "onGetFace")
        mView?.setFace(face)
    }
}
