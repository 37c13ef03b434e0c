/*
 * Handles the three answers to a review prompt by updating the current Parse user's rating fields
 * and saving them in the background. Every handler stamps ratingDate with the current time and
 * clears shouldRate. They differ in how rateAttemptCount changes. Only the rating path passes a
 * save callback, which receives this listener, a string holder and the note.
 */
package com.app.urbanhello.fragments.main

import com.app.urbanhello.fragments.ReviewDialog
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.HelperMethods
import com.parse.ParseUser
import java.util.Calendar
import kotlin.jvm.internal.Ref

class HomeFragmentAskForReviewListener(val fragment: HomeFragment) : ReviewDialog.OnActionListener {

    override fun onRemindMeLater() {
        // Does nothing when no user is logged in. The cast assumes the current user is a User.
        if (ParseUser.getCurrentUser() != null) {
            (ParseUser.getCurrentUser() as User).ratingDate = Calendar.getInstance().time
            (ParseUser.getCurrentUser() as User).rateAttemptCount = (ParseUser.getCurrentUser() as User).rateAttemptCount + 1
            (ParseUser.getCurrentUser() as User).shouldRate = false
            (ParseUser.getCurrentUser() as User).saveInBackground()
        }
    }

    override fun onDontShowAgain() {
        // The preference write needs a live activity, so nothing is recorded once it is finishing
        // or destroyed.
        if (fragment.activity != null && !fragment.activity!!.isFinishing() && !fragment.activity!!.isDestroyed()) {
            // Stores a local flag, and sets rateAttemptCount to -1 instead of incrementing it.
            HelperMethods.setValueSharedPref(fragment.activity!!,"btnRatingDontShowAgain", true)

            (ParseUser.getCurrentUser() as User).ratingDate = Calendar.getInstance().time
            (ParseUser.getCurrentUser() as User).rateAttemptCount = -1
            (ParseUser.getCurrentUser() as User).shouldRate = false
            (ParseUser.getCurrentUser() as User).saveInBackground()
        }
    }

    /**
     * toInt truncates the note, so 4.7 is stored as 4, while the callback still gets 4.7.
     */
    override fun onRatingDone(note: Float) {
        if (ParseUser.getCurrentUser() != null) {
            // Shared holder, filled in by the save callback
            val localeRef = Ref.ObjectRef<String>()
            localeRef.element = ""

            (ParseUser.getCurrentUser() as User).rating = note.toInt()
            (ParseUser.getCurrentUser() as User).rateAttemptCount = (ParseUser.getCurrentUser() as User).rateAttemptCount + 1
            (ParseUser.getCurrentUser() as User).ratingDate = Calendar.getInstance().time
            (ParseUser.getCurrentUser() as User).shouldRate = false
            (ParseUser.getCurrentUser() as User).saveInBackground(RatingDoneSaveCallback(this, localeRef, note))
        }
    }
}
