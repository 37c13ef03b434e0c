/*
 * Setup help screen with a chained entrance animation and a button that opens a web page. The
 * title fades in first, TitleEndAnimatorCallback then reveals the content, and
 * ContentEndAnimatorCallback reveals the image and the website button, every stage lasting 400 ms.
 * Each callback holds this fragment and looks its views up again when it runs.
 */
package com.app.urbanhello.fragments.setupRemi

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.urbanhello.R
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.utils.MyButton
import com.app.urbanhello.utils.MyTextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class FragmentSetupHelp : RFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_setup_usb_update, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The chain starts before the click listener is attached; the button only becomes visible
        // at the end of the chain, so it can't be tapped before it has a listener.
        startEntranceAnimation()

        requireView().findViewById<MyButton>(R.id.btn_go_to_uh_website)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The address is read from the url_update_remi string resource and goes to
                    // whichever app handles ACTION_VIEW for it.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.url_update_remi))
                        )
                    )
                }

            })

    }

    private fun startEntranceAnimation() {
        if (requireView().findViewById<MyTextView>(R.id.title) != null) {
            requireView().findViewById<MyTextView>(R.id.title)?.setVisibility(View.VISIBLE)
            // Passing 400 to the callback makes every later stage use the same 400 ms as the
            // title.
            YoYo.with(Techniques.FadeInDown).onEnd(TitleEndAnimatorCallback(this, 400)).duration(400)
                .playOn(requireView().findViewById<MyTextView>(R.id.title))
        }
    }

}
