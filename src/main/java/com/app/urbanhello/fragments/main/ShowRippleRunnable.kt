/*
 * Shows the talk ripple. TalkTouchListener posts it to the UI thread on a press while the
 * babyphone runs.
 */
package com.app.urbanhello.fragments.main

import android.view.View
import com.app.urbanhello.R
import com.wang.avi.AVLoadingIndicatorView

internal class ShowRippleRunnable(private val listener: TalkTouchListener) : Runnable {
    override fun run() {
        listener.fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.ripple_view)?.setVisibility(
            View.VISIBLE
        )
    }

}
