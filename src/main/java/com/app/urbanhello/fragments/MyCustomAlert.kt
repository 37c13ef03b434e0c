/*
 * Builds and shows a custom alert dialog with a title, a message, an optional icon and two
 * buttons, and routes button taps and dismissal to an OnActionListener. Callers use a build
 * overload to create the Dialog, chain setters that only store values, and then call show. show
 * sets the layout, applies the stored values and attaches the button listeners. mActivity is
 * shared by show and dismiss and is cleared on dismissal; show checks it before displaying the
 * dialog.
 */
package com.app.urbanhello.fragments

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.app.urbanhello.R
import com.app.urbanhello.utils.MyTextView

class MyCustomAlert() {
    var mActivity: Activity? = null
    private var title: String? = ""
    private var content: String? = ""
    private var boutonPositive: String? = null
    private var boutonNegative: String? = null
    private var icon: Int = 0
    private var mListener: OnActionListener? = null
    /**
     * hideBoutons and isLoadingMode have the same effect in show: either one hides both buttons
     * and shows the animation.
     */
    private var hideBoutons: Boolean = false
    private var isLoadingMode: Boolean = false
    private var hideTitle: Boolean = false
    var mDialog: Dialog? = null

    constructor(activity: Activity?) : this() {
        mActivity = activity
    }

    interface OnActionListener{
        fun onPositiveAction(dialog: Dialog?)
        fun onNegativeAction(dialog: Dialog?)
        fun onDismiss()
    }

    /**
     * True only for a non-null activity that is neither finishing nor destroyed. It guards
     * creating and showing the Dialog.
     */
    private fun isActivityRunning(activity: Activity?): Boolean {
        return !(activity == null || activity.isFinishing || activity.isDestroyed)
    }

    /**
     * Creates the Dialog with no running check and no button listeners; show attaches the
     * listeners later.
     */
    fun build(activity: Activity?) : MyCustomAlert{
        mActivity = activity
        mDialog = Dialog(activity)
        return this
    }

    /**
     * Stores every value even when the activity is not running, but in that case returns without
     * creating a Dialog, so mDialog stays as it was. The defaults are empty texts, icon 0 (no
     * icon) and no callback.
     */
    fun build(activity: Activity?,
              title: String? = "",
              content: String? = "",
              positive: String? = "",
              negative: String? = "",
              icon: Int = 0,
              callback: OnActionListener? = null): MyCustomAlert {
        this.title = title
        this.content = content
        this.boutonPositive = positive
        this.boutonNegative = negative
        this.icon = icon
        this.mListener = callback
        if (!isActivityRunning(activity))
            return this
        mActivity = activity
        mDialog = Dialog(mActivity!!)
        setListener()
        return this
    }

    fun hideBouton(hide: Boolean): MyCustomAlert{
        hideBoutons = hide
        return this
    }

    fun isLoadingMode(t: Boolean): MyCustomAlert {
        isLoadingMode = t
        return this
    }

    fun title(title: String) : MyCustomAlert{
        this.title = title
        return this
    }
    fun content(content: String) : MyCustomAlert{
        this.content = content
        return this
    }
    fun boutonPositiveText(boutonPositiveText: String) : MyCustomAlert{
        boutonPositive = boutonPositiveText
        return this
    }
    fun boutonNegativeText(boutonNegativeText: String) : MyCustomAlert{
        boutonNegative = boutonNegativeText
        return this
    }
    fun icon(icon: Int): MyCustomAlert{
        this.icon = icon
        return this
    }

    fun setOnActionListener(listener: OnActionListener?): MyCustomAlert{
        mListener = listener
        return this
    }

    fun show(): MyCustomAlert {
        // Any dismissal, whether from a button, back or an outside touch, reaches onDismiss and
        // drops the activity reference.
        mDialog?.setOnDismissListener(object: DialogInterface.OnDismissListener{
            override fun onDismiss(di: DialogInterface?) {
                mListener?.onDismiss()
                mActivity = null
            }
        })
        mDialog?.setContentView(R.layout.dialog_my_alert)
        // An icon of 0 means none, so the image view is hidden. A nonzero icon needs mActivity to
        // be set, because it is read with !!.
        if (icon != 0) {
            mDialog?.findViewById<ImageView>(R.id.icon)?.setImageDrawable(ContextCompat.getDrawable(mActivity!!, icon))
        } else
            mDialog?.findViewById<ImageView>(R.id.icon)?.visibility = View.GONE
        mDialog?.findViewById<MyTextView>(R.id.tv_title)?.setText(title)
        mDialog?.findViewById<MyTextView>(R.id.tv_content)?.setText(content)
        mDialog?.findViewById<MyTextView>(R.id.btn_positive)?.setText(boutonPositive?.toUpperCase())
        mDialog?.findViewById<MyTextView>(R.id.btn_negative)?.setText(boutonNegative?.toUpperCase())
        // hideTitle also hides the icon, which overrides a nonzero icon set above.
        if(hideTitle) {
            mDialog?.findViewById<MyTextView>(R.id.tv_title)?.visibility = View.GONE
            mDialog?.findViewById<ImageView>(R.id.icon)?.visibility = View.GONE
        }
        // Exactly one of the two is shown: either the animation with no buttons, or both buttons
        // with no animation.
        if(hideBoutons || isLoadingMode) {
            mDialog?.findViewById<LottieAnimationView>(R.id.lottie_view)?.visibility = View.VISIBLE
            mDialog?.findViewById<MyTextView>(R.id.btn_positive)?.visibility = View.GONE
            mDialog?.findViewById<MyTextView>(R.id.btn_negative)?.visibility = View.GONE
        } else {
            mDialog?.findViewById<LottieAnimationView>(R.id.lottie_view)?.visibility = View.GONE
            mDialog?.findViewById<MyTextView>(R.id.btn_positive)?.visibility = View.VISIBLE
            mDialog?.findViewById<MyTextView>(R.id.btn_negative)?.visibility = View.VISIBLE
        }

        if (mDialog?.window == null) { }
        else {
            // Full width, content height and a transparent window background let the layout's own
            // background replace the default dialog frame.
            mDialog?.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            mDialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // This must come after setContentView, because the buttons only exist once the layout is
        // set.
        setListener()
        // The check is repeated inside the posted block, because the activity can finish between
        // posting and running.
        if (isActivityRunning(mActivity))
            mActivity?.runOnUiThread{
                if(isActivityRunning(mActivity))
                    mDialog?.show()
            }
        return this
    }

    /**
     * Each button first passes the dialog to the listener, then calls dismiss.
     */
    private fun setListener(){
        mDialog?.findViewById<MyTextView>(R.id.btn_positive)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                mListener?.onPositiveAction(mDialog)
                dismiss()
            }
        })
        mDialog?.findViewById<MyTextView>(R.id.btn_negative)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                mListener?.onNegativeAction(mDialog)
                dismiss()
            }
        })

    }

    /**
     * onDismiss fires before the null check, so it runs even when mActivity is already null. The
     * dialog is closed only when it is showing and the activity is alive. mActivity is cleared
     * whenever the null check is passed.
     */
    fun dismiss(){
        mListener?.onDismiss()
        if (mActivity == null)
            return
        if(mDialog != null && mDialog!!.isShowing){
            if(!mActivity!!.isFinishing && !mActivity!!.isDestroyed)
                mActivity?.runOnUiThread {
                    mDialog?.dismiss()
                }
        }
        mActivity = null
    }

    fun hideTitle(i: Boolean): MyCustomAlert {
        this.hideTitle = i
        return this
    }
}
