/*
 * Callback through which the interactor delivers a fetched face to the presenter.
 */
package com.app.urbanhello.activities.main.alarm.settings

import com.app.urbanhello.models.Face

interface EventSettingsListener {
    fun onGetFace(face: Face?)
}
