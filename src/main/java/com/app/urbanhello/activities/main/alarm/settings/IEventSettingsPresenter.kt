/*
 * Presenter request for a face, which EventSettingsPresenter forwards to the interactor.
 */
package com.app.urbanhello.activities.main.alarm.settings

import com.parse.ParseObject

interface IEventSettingsPresenter {
    fun getFace(face: ParseObject?)
}
