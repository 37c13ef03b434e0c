/*
 * Receives the sendRatingEmail cloud function result and ignores both the result and any error.
 */
package com.app.urbanhello.fragments.main

import com.parse.FunctionCallback
import com.parse.ParseException

internal object SendRatingEmailCallback : FunctionCallback<Any> {

    override fun done(result: Any?, e: ParseException?) {
        // nothing
    }
}
