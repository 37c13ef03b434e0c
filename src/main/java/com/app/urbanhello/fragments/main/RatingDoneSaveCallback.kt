/*
 * Runs after a save finishes, whether or not it failed. It reads the device's display language and
 * calls the sendRatingEmail cloud function with the rating, the current user's email and that
 * language, and ignores the function's reply.
 */
package com.app.urbanhello.fragments.main

import android.os.Build

import com.app.urbanhello.models.User
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback

import kotlin.jvm.internal.Ref

internal class RatingDoneSaveCallback(
    private val listener: HomeFragmentAskForReviewListener,
    private val localeRef: Ref.ObjectRef<String>, private val note: Float
) : SaveCallback {
    override fun done(e: ParseException?) {
        // On API 24 and up the configuration holds a list of locales, and the first entry is the
        // primary one; older versions expose a single deprecated locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localeRef.element = listener.fragment.resources.configuration.locales[0].displayLanguage
        } else {
            @Suppress("DEPRECATION")
            localeRef.element = listener.fragment.resources.configuration.locale.displayLanguage
        }

        ParseCloud.callFunctionInBackground(
            "sendRatingEmail", hashMapOf(
                "rating" to note.toInt(),
                "email" to (ParseUser.getCurrentUser() as User).email,
                "locale" to localeRef.element
            ), SendRatingEmailCallback
        )
    }
}
