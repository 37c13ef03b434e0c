/*
 * Handles the buttons of the night-light warning dialog. Only the negative button acts: it stores
 * btnHomeDontShowAgain as true in shared preferences, so SeekBarListener stops showing the
 * warning; the other two buttons do nothing.
 */
package com.app.urbanhello.fragments.main

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.utils.HelperMethods

internal class SeekBarButtonClickedListener(private val listener: SeekBarListener) :
    MyMaterialAlertDialog.OnButtonClicked {

    override fun onPositiveButtonClicked(dialog: MaterialDialog, which: DialogAction) {
        // nothing
    }

    override fun onNeutralButtonClicked(dialog: MaterialDialog, which: DialogAction) {
        // nothing
    }

    override fun onNegativeButtonClicked(dialog: MaterialDialog, which: DialogAction) {
        HelperMethods.setValueSharedPref(listener.fragment.activity, "btnHomeDontShowAgain", true)
    }
}
