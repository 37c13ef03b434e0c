/*
 * Receives the result of an installation query and ignores both the installations and any error.
 */
package com.app.urbanhello.fragments.main

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseInstallation

internal object OnViewCreatedFindCallback : FindCallback<ParseInstallation> {

    override fun done(installations: MutableList<ParseInstallation>?, e: ParseException?) {
        // nothing
    }
}
