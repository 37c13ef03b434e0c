/*
 * Builds and shows a full-width dialog from the dialog_custom layout with a transparent window
 * background, so the layout's own shapes form the visible card.
 */
package com.app.urbanhello.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import com.app.urbanhello.R

class MyCustomDialog {

    companion object {

        fun show(context: Context, dialogType : Int) {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.dialog_custom)

            // With no window the dialog is neither sized nor shown.
            when (dialog.window) {
                null -> {
                }
                else -> {
                    dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.show()
                }
            }
        }
    }
}
