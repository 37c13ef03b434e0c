/*
 * Keeps one shared MaterialDialog in a singleton and forwards its button presses to one registered
 * listener. newInstance closes any dialog still showing, then builds and shows a new one on the
 * activity's UI thread, labelling only the buttons whose text is non-null. customDismiss closes
 * the current dialog later from any thread. The listener is read when a button is pressed, so with
 * none set, presses reach no callback.
 */
package com.app.urbanhello.fragments

import android.app.Activity
import android.content.Context
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

object MyMaterialAlertDialog {
    /**
     * One listener serves every dialog built here; a later call to setOnButtonClickedListener
     * replaces it.
     */
    var mListener: OnButtonClicked? = null

    interface OnButtonClicked {
        fun onPositiveButtonClicked(dialog: MaterialDialog, which: DialogAction)
        fun onNegativeButtonClicked(dialog: MaterialDialog, which: DialogAction)
        fun onNeutralButtonClicked(dialog: MaterialDialog, which: DialogAction)
    }

    /**
     * Holds the most recent dialog so the next newInstance or customDismiss can close it; only one
     * is kept at a time.
     */
    var myMaterialDialog: MaterialDialog? = null

    /**
     * The cast throws ClassCastException if context is not an Activity; dismissal is posted to the
     * UI thread that owns the dialog.
     */
    fun customDismiss(context: Context) {
        (context as Activity).runOnUiThread {

            if (myMaterialDialog != null && myMaterialDialog!!.isShowing) myMaterialDialog!!.dismiss()
        }
    }

    fun setOnButtonClickedListener(listener: OnButtonClicked) {
        mListener = listener
    }

    fun newInstance(
        context: Activity?, title: String?, content: String?,
        positiveButton: String?, negativeButton: String?,
        neutralButton: String?, isCancelable: Boolean,
    ):

            MyMaterialAlertDialog {
        try {
            // A null or finishing activity gets no dialog, but the singleton is still returned.
            if (context != null && !context.isFinishing) {
                context.runOnUiThread {

                    // Closes the previous dialog first, because the field is overwritten just
                    // below and the old one could no longer be reached.
                    if (myMaterialDialog != null && myMaterialDialog!!.isShowing) myMaterialDialog!!.dismiss()
                    // title and content pass through toString(), so a null argument shows the text
                    // "null".
                    myMaterialDialog = MaterialDialog.Builder(context)
                        .title(title.toString())
                        .content(content.toString())
                        .cancelable(
                            isCancelable
                        )
                        .onPositive { dialog, which ->
                            mListener?.onPositiveButtonClicked(dialog, which)
                        }
                        .onNegative { dialog, which ->
                            mListener?.onNegativeButtonClicked(dialog, which)
                        }
                        .onNeutral { dialog, which ->
                            mListener?.onNeutralButtonClicked(dialog, which)
                        }
                        .build()


                    // A null label skips setActionButton, so that action gets no text from this
                    // method.
                    if (positiveButton != null) {
                        myMaterialDialog?.setActionButton(DialogAction.POSITIVE, positiveButton)
                    }
                    if (negativeButton != null) {
                        myMaterialDialog?.setActionButton(DialogAction.NEGATIVE, negativeButton)
                    }
                    if (neutralButton != null) {
                        myMaterialDialog?.setActionButton(DialogAction.NEUTRAL, neutralButton)
                    }
                    myMaterialDialog?.show()
                }

            }

        } catch (e: Exception) {
            // Only failures while posting are caught here; exceptions inside the posted block
            // happen later, outside this try.
            e.printStackTrace()
        }
        // Returns the singleton so calls can be chained.
        return this
    }
}
