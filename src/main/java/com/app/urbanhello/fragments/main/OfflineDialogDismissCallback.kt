package com.app.urbanhello.fragments.main

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/**
 *
 * OfflineDialogDismissCallback class.
 *
 * Ferme le dialogue de Remi hors ligne.
 */
object OfflineDialogDismissCallback:MaterialDialog.SingleButtonCallback{
    /**
     * Stateless, so a single shared instance can close any dialog it is attached to.
     */
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
