/*
 * Shows a rating prompt and reports the user's choice through OnActionListener. show builds the
 * dialog from a layout and wires the two exit buttons, the submit button and the rating bar, then
 * displays it only if the activity is still running. Moving the rating bar hides the exit options
 * and toggles submit. Submitting reports the last rating, fades the bar and button out, swaps in a
 * thank-you text and closes the dialog three seconds after the fade-in ends. Each show call
 * replaces mDialog and mActivity, so dismiss acts on the latest dialog.
 */
package com.app.urbanhello.fragments

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.app.urbanhello.R
import com.app.urbanhello.utils.MyTextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.willy.ratingbar.BaseRatingBar
import com.willy.ratingbar.ScaleRatingBar

class ReviewDialog {
    /**
     * Set by show(); dismiss checks isInitialized because reading it before show would throw.
     */
    lateinit var mDialog: Dialog
    /**
     * Last value read from the rating bar; show() does not reset it, so a reused instance keeps
     * the previous rating.
     */
    private var mRating = 0f
    var mActivity: Activity? = null
    interface OnActionListener {
        fun onRemindMeLater()
        fun onDontShowAgain()
        fun onRatingDone(note: Float)
    }

    /**
     * Guards each show and dismiss so neither runs against a finishing or destroyed activity.
     */
    private fun isActivityRunning(activity: Activity?): Boolean {
        return activity != null && !activity.isFinishing && !activity.isDestroyed
    }


    fun show(activity: Activity?, listener: OnActionListener) {
        // activity!! throws NullPointerException for null even though the parameter type allows
        // it.
        mDialog = Dialog(activity!!)
        mActivity = activity
        mDialog.setContentView(R.layout.dialog_custom)
        if (mDialog.window != null) {
            // Full width, wrapped height and a transparent window background, so only the layout's
            // own drawing is visible.
            mDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // Click actions
        val remindMeLaterButton = mDialog.findViewById<MyTextView>(R.id.btn_remind_me_later)
        remindMeLaterButton?.setOnClickListener {
            // The listener is called even when the activity has stopped and the dialog was left
            // open.
            if (isActivityRunning(activity)) mDialog.dismiss()
            listener.onRemindMeLater()
        }

        val dontShowAgainButton = mDialog.findViewById<MyTextView>(R.id.tv_dont_show_again)
        dontShowAgainButton?.setOnClickListener {
        if (isActivityRunning(activity)) mDialog.dismiss()
        listener.onDontShowAgain()
        }


        val submitButton = mDialog.findViewById<Button>(R.id.btn_submit)
        submitButton?.setOnClickListener {
            // Reports mRating as last stored, e.g. 4.0 after four stars, or 0 if the bar was never
            // touched.
            listener?.onRatingDone(mRating)

            val materialRatingBar = mDialog.findViewById<ScaleRatingBar>(R.id.materialRatingBar)
            if (materialRatingBar != null) {

                val yoYoAnimator = YoYo.with(Techniques.FadeOut)
                yoYoAnimator.playOn(materialRatingBar)
            }
            // Looks up the same submit view again inside the click handler.
            val submitButton = mDialog.findViewById<Button>(R.id.btn_submit)
            if (submitButton != null) {
                val yoYoAnimator = YoYo.with(Techniques.FadeOut)
                yoYoAnimator.playOn(submitButton)
            }

            val bottomTextView = mDialog.findViewById<MyTextView>(R.id.myTextView5)
            if (bottomTextView != null) {
                bottomTextView.text = mActivity?.getString(R.string.thank_rate_remi)
            }

            val topTextView = mDialog.findViewById<MyTextView>(R.id.myTextView4)
            if (topTextView != null) {
                topTextView.visibility = View.GONE
            }
            val btnRemindMeLater = mDialog.findViewById<MyTextView>(R.id.btn_remind_me_later)
            if (btnRemindMeLater != null) {
                // Close the dialog a few seconds after the thank-you text has faded in
                val yoYoAnimator = YoYo.with(Techniques.FadeIn).onEnd {
                    Handler().postDelayed({
                      if(isActivityRunning(mActivity)) mDialog.dismiss()
                    }, 3000)
                }
                yoYoAnimator.playOn(btnRemindMeLater)
            }
            // These visibility changes run in the same click, right after the fade-outs were
            // started.
            if (materialRatingBar != null) {
                materialRatingBar.visibility = View.GONE
            }
            if (submitButton != null) {
                submitButton.visibility = View.GONE
            }
        }

        val materialRatingBar =
            mDialog.findViewById<ScaleRatingBar>(R.id.materialRatingBar)
        materialRatingBar?.setOnRatingChangeListener(
            BaseRatingBar.OnRatingChangeListener { v, rating ->
                Log.e(
                    "Rating",
                    "v : $rating"
                )
                // Any rating change, including back to 0, hides both exit options, leaving submit
                // as the way forward.
                val dontShowAgainButton =
                    mDialog.findViewById<MyTextView>(R.id.tv_dont_show_again)
                if (dontShowAgainButton != null) {
                    dontShowAgainButton.visibility = View.GONE
                }
                val remindMeLaterButton =
                    mDialog.findViewById<MyTextView>(R.id.btn_remind_me_later)
                if (remindMeLaterButton != null) {
                    remindMeLaterButton.visibility = View.GONE
                }
                // toInt truncates, so 0.5 counts as 0 and hides submit, while 1.5 counts as 1.
                val intRating: Int = rating.toInt()
                val submitButton = mDialog.findViewById<Button>(R.id.btn_submit)
                // Example: a rating of 0 with submit visible makes it INVISIBLE, keeping its
                // space; a rating of 3 with submit invisible makes it VISIBLE.
                if (intRating == 0 && submitButton != null && submitButton.visibility == View.VISIBLE) {
                    submitButton.visibility = View.INVISIBLE
                } else if (intRating > 0 && submitButton!!.visibility == View.INVISIBLE
                    || submitButton!!.visibility == View.GONE
                ) {
                    submitButton!!.visibility = View.VISIBLE
                }
                // Stores the bar's own current rating from v, not the rating argument.
                mRating = v.rating
            })
        // If the activity is no longer running, nothing is shown, although all listeners are
        // already wired.
        if (isActivityRunning(activity)) mDialog.show()
    }

    fun dismiss() {
        // Dismisses only once show() has built the dialog, while it is showing and while the
        // activity it was shown from is still running.
        if (::mDialog.isInitialized && mDialog.isShowing && isActivityRunning(mActivity)) mDialog.dismiss()
    }
}
