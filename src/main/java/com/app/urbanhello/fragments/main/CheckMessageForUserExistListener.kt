/*
 * Clears the user's message and saves it in the background once the alert is dismissed; the
 * positive and negative actions do nothing on their own.
 */
package com.app.urbanhello.fragments.main

import android.app.Dialog

import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.models.User

internal class CheckMessageForUserExistListener(private val user: User) : MyCustomAlert.OnActionListener {

    override fun onPositiveAction(dialog: Dialog?) {
        // nothing
    }

    override fun onNegativeAction(dialog: Dialog?) {
        // nothing
    }

    override fun onDismiss() {
        user.message = ""
        user.saveInBackground()
    }
}
