/*
 * Swaps the mic button to its active drawable. TalkTouchListener posts it on a press, and it needs
 * the fragment attached, since view and context are force-unwrapped.
 */
package com.app.urbanhello.fragments.main

import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.app.urbanhello.R

internal class ShowActiveMicRunnable(private val listener: TalkTouchListener) : Runnable {
    override fun run() {
        listener.fragment.view!!.findViewById<ImageView>(R.id.btn_mic)?.setImageDrawable(
            ContextCompat.getDrawable(listener.fragment.context!!, R.drawable.micro_actif_x1000)
        )
    }

}
