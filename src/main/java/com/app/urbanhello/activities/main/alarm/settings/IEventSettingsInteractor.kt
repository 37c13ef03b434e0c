/*
 * Contract for fetching a face from a given Parse object.
 */
package com.app.urbanhello.activities.main.alarm.settings

import com.parse.ParseObject

interface IEventSettingsInteractor {
    fun getFace(face: ParseObject?)
}
