/*
 * A setup intro screen: it inflates its layout, then on each resume wires a start button that
 * reports this fragment's TAG to a host callback, wires a help link to the host activity's help
 * screen, and bounces the plug prompt. The callback is the host context, cast in onAttach and
 * again in onResume if it was cleared. onDestroyView clears it and removes both click listeners.
 */
package com.app.urbanhello.fragments.setupRemi

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.urbanhello.R
import com.app.urbanhello.activities.ActivityNewSetup
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.utils.MyButton
import com.app.urbanhello.utils.MyTextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class FragmentSetupIntro : RFragment() {
    var mListener: SetupCallbackListener? = null
    /**
     * The simple class name, passed to the callback so the host can tell which setup step's button
     * was pressed.
     */
    val TAG = FragmentSetupIntro::class.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageLog.error("FragmentSetupIntro : onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        messageLog.error("FragmentSetupIntro : onCreateView")
        return inflater.inflate(R.layout.fragment_setup_intro, container, false)
    }


    override fun onResume() {
        super.onResume()
        // onDestroyView sets mListener to null, so coming back to this fragment fetches the host
        // again; a host that is not a SetupCallbackListener throws ClassCastException here.
        if (mListener == null) {
            mListener = context as SetupCallbackListener
        }
        // Listeners are set in onResume, not onCreateView, so they are installed again on every
        // resume.
        val btnStart = view!!.findViewById<MyButton>(R.id.btn_start)
        btnStart?.setOnClickListener(View.OnClickListener {
            messageLog.error("setOnClickListener")
            if (mListener != null) {
                mListener!!.OnActionButtonClicked(TAG!!)
            }
        })

        val btnHelp = view!!.findViewById<MyTextView>(R.id.btn_help)
        btnHelp?.let {
            // The first click installs the listener that opens the help screen, then runs it
            it.setOnClickListener(View.OnClickListener {
                val btnHelp = view!!.findViewById<MyTextView>(R.id.btn_help)
                btnHelp?.let {
                    it.setOnClickListener(View.OnClickListener {
                        messageLog.error("onClick btn_help")
                        (activity as ActivityNewSetup).loadHelpFragment()
                    })
                    it.callOnClick()
                }
            })
        }

        val tv_plug_remi = view!!.findViewById<MyTextView>(R.id.tv_plug_remi)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (tv_plug_remi != null) {
                // Runs only on API 21 and above; each bounce lasts 1500 ms and is repeated 20
                // times.
                YoYo.with(Techniques.Bounce).duration(1500).repeat(20).playOn(tv_plug_remi)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference to the host context.
        mListener = null
        val btnStart = view!!.findViewById<MyButton>(R.id.btn_start)
        btnStart?.setOnClickListener(null)
        val btnHelp = view!!.findViewById<MyTextView>(R.id.btn_help)
        btnHelp?.setOnClickListener(null)

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            mListener = context as SetupCallbackListener
        } catch (e: ClassCastException) {
            // Fails as soon as the fragment attaches, with a message naming the activity.
            throw ClassCastException("$activity must implement SetupCallbackListener")
        }
    }
}
