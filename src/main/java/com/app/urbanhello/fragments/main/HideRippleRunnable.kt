/*
 * Hides the talk ripple; TalkTouchListener posts it to the UI thread when talking stops while the
 * babyphone runs.
 */
package com.app.urbanhello.fragments.main

import android.view.View
import com.app.urbanhello.R
import com.wang.avi.AVLoadingIndicatorView

internal class HideRippleRunnable(private val listener: TalkTouchListener) : Runnable {
    override fun run() {
        listener.fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.ripple_view)?.setVisibility(
            View.INVISIBLE
        )
    }

}
