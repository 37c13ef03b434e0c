/*
 * Shows a closable error dialog with the message stored on one music item, using the owner's
 * current fragment for its context and strings.
 */
package com.app.urbanhello.fragments.main.musicPlayer

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.adapters.MusicItem

internal class MusicErrorRunnable(private val owner: MusicFolderCallback, private val item: MusicItem)
    : Runnable {

    override fun run() {
        // Stores the new dialog in the fragment's materialDialog field, replacing any earlier one;
        // getContext()!! throws if the fragment has no context when this runs.
        owner.currentFragment.materialDialog = MaterialDialog.Builder(owner.currentFragment.getContext()!!)
                .title(R.string.error)
                .content(item.error)
                .positiveText(owner.currentFragment.getString(R.string.action_close))
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        // The close button only dismisses, and cancelable(true) also lets back or
                        // an outside tap close the dialog.
                        dialog.dismiss()
                    }
                })
                .cancelable(true)
                .show()
    }
}
