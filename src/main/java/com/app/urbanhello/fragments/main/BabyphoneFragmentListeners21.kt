package com.app.urbanhello.fragments.main

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Stateless, so one shared instance serves every dialog.
 */
internal object BabyphoneFragmentListeners21 : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
