/*
 * Logs the error message when saving the Remi's face fails; a successful save does nothing.
 */
package com.app.urbanhello.fragments.main

import com.parse.ParseException
import com.parse.SaveCallback

internal class RemiFaceSaveCallback(private val listener: RemiFacePageListener) : SaveCallback {
    override fun done(e: ParseException?) {
        if (e != null) {
            listener.fragment.messageLog.error("error saving : " + e.message)
        }
    }
}
