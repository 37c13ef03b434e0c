/*
 * View contract for event settings: it receives a fetched face and exposes the current event or
 * nap.
 */
package com.app.urbanhello.activities.main.alarm.settings

import com.app.urbanhello.models.Event
import com.app.urbanhello.models.Face
import com.app.urbanhello.models.Nap

interface IEventSettingsView {
    fun setFace(face: Face?)
    fun setNightLight()
    fun setMusic()
    fun getEvent():Event?
    fun getNap():Nap?
}
