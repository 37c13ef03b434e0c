/*
 * Third link of the help screen's entrance chain: when the content text animation ends, it reveals
 * the image iv with a fade-in-down, and when that ends, the website button. Both stages return
 * early if the fragment's view is gone and reuse the duration passed down from FragmentSetupHelp.
 */
package com.app.urbanhello.fragments.setupRemi

import android.animation.Animator
import android.view.View
import android.widget.ImageView
import com.app.urbanhello.R
import com.app.urbanhello.utils.MyButton
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

internal class ContentEndAnimatorCallback(
    private val help: FragmentSetupHelp,
    private val duration: Long
) : YoYo.AnimatorCallback {
    override fun call(animator: Animator) {
        // The user may have left the help screen before the animation ended: its view is gone.
        if (help.view == null) return
        if (help.requireView().findViewById<ImageView>(R.id.iv) != null) {
            // Visibility is set before the fade starts so the animation is what the user sees, not
            // a jump.
            help.requireView().findViewById<ImageView>(R.id.iv)?.setVisibility(View.VISIBLE)
            YoYo.with(Techniques.FadeInDown).onEnd(object : YoYo.AnimatorCallback {
                override fun call(animator: Animator) {
                    // Checked again because the image animation ran in between and the view may
                    // have been destroyed meanwhile.
                    if (help.view == null) return
                    if (help.requireView().findViewById<MyButton>(R.id.btn_go_to_uh_website) != null) {
                        help.requireView().findViewById<MyButton>(R.id.btn_go_to_uh_website)
                            ?.setVisibility(View.VISIBLE)
                        YoYo.with(Techniques.FadeInDown).duration(duration)
                            .playOn(help.requireView().findViewById<MyButton>(R.id.btn_go_to_uh_website))
                    }
                }
            }).duration(duration).playOn(help.requireView().findViewById<ImageView>(R.id.iv))
        }
    }
}
