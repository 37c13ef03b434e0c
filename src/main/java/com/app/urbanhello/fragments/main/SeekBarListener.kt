/*
 * Applies the brightness chosen on a discrete seek bar once the user lifts their finger. It may
 * first show a warning dialog, then sets the alpha of the light preview image, and writes the
 * value as luminosity on the current Remi through the parse manager. Only the release is handled;
 * moving the bar and touching it do nothing. The dialog's buttons go to
 * SeekBarButtonClickedListener, which can turn the warning off.
 */
package com.app.urbanhello.fragments.main

import android.support.v13.view.ViewCompat
import android.widget.ImageView

import com.app.urbanhello.R
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.utils.HelperMethods

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar

internal class SeekBarListener(val fragment: HomeFragment) :
    DiscreteSeekBar.OnProgressChangeListener {

    override fun onProgressChanged(seekBar: DiscreteSeekBar, value: Int, fromUser: Boolean) {
        // nothing
    }

    override fun onStartTrackingTouch(seekBar: DiscreteSeekBar) {
        // nothing
    }

    override fun onStopTrackingTouch(seekBar: DiscreteSeekBar) {
        val luminosity: Float = seekBar.progress.toFloat()

        // The warning appears on each release until btnHomeDontShowAgain is true, and it never
        // appears when the fragment has no activity.
        if (((fragment.activity != null) && !HelperMethods.getValueSharedPref(
                fragment.activity!!,
                "btnHomeDontShowAgain"
            ))
        ) {
            fragment.messageLog.error("onStopTrackingTouch")
            MyMaterialAlertDialog.newInstance(
                fragment.activity!!,
                fragment.getString(R.string.warning),
                fragment.getString(R.string.warning_night_light),
                fragment.getString(R.string.action_close),
                fragment.getString(R.string.btn_not_show_again),
                null,
                true
            ).setOnButtonClickedListener(SeekBarButtonClickedListener(this))
        }

        // Progress is divided by 100 to give the alpha, so progress 40 gives an alpha of 0.4.
        ViewCompat.setAlpha(
            fragment.view!!.findViewById<ImageView>(R.id.iv_remi_light), luminosity / 100f
        )

        // With no current Remi, the value only changes the preview and is logged, and it is not
        // saved.
        if (RFragment.mSessionManager.currentRemiUser != null) {
            RFragment.mSessionManager.currentRemiUser?.put("luminosity", luminosity)
            fragment.mParseManager.saveParseObject(
                RFragment.mSessionManager.currentRemiUser, RFragment.TAG
            )
            fragment.messageLog.error("update luminosity : $luminosity")
        } else {
            fragment.messageLog.error("no mCurrentRemi2")
        }
    }
}
