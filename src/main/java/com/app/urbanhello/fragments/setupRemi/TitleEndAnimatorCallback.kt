/*
 * Second link of the help screen's entrance chain: when the title animation ends, it makes the
 * content text visible, fades it down, and hands ContentEndAnimatorCallback the same fragment and
 * duration, so the image and button follow at the same speed.
 */
package com.app.urbanhello.fragments.setupRemi

import android.animation.Animator
import android.view.View
import com.app.urbanhello.R
import com.app.urbanhello.utils.MyTextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

internal class TitleEndAnimatorCallback(
    private val help: FragmentSetupHelp,
    private val duration: Long
) : YoYo.AnimatorCallback {
    override fun call(animator: Animator) {
        // The view is gone when the user left the help screen before the title animation ended.
        if (help.view == null) return
        if (help.requireView().findViewById<MyTextView>(R.id.content) != null) {
            help.requireView().findViewById<MyTextView>(R.id.content)?.setVisibility(View.VISIBLE)
            YoYo.with(Techniques.FadeInDown).onEnd(ContentEndAnimatorCallback(help, duration))
                .duration(duration).playOn(help.requireView().findViewById<MyTextView>(R.id.content))
        }
    }
}
