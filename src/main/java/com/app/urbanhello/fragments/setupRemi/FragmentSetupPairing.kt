/*
 * Runs the Bluetooth pairing step of the setup flow, hosted by an ActivityNewSetup that must also
 * implement SetupCallbackListener. Once the view exists it subscribes to the default EventBus,
 * plays the scanning animation, asks the activity's BLE manager to initialise and prepares an
 * empty horizontal device picker. Incoming BleEvents then drive the flow. State 10 either connects
 * straight to the first device found or fills the picker, and state 11 confirms a picked device in
 * a dialog before connecting. States 6 and 4 forward calls to the manager. Both connect paths end
 * in secondStepAnimation, which flags the activity as pairing and swaps the scanning layout for
 * the state layout.
 */
package com.app.urbanhello.fragments.setupRemi

import android.animation.Animator
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.activities.ActivityNewSetup
import com.app.urbanhello.adapters.BleRemiChooserAdapter
import com.app.urbanhello.events.BleEvent
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.MyTextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.parse.ParseUser
import com.wang.avi.AVLoadingIndicatorView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FragmentSetupPairing : RFragment() {

    var TAG: String? = FragmentSetupPairing::class.simpleName

    /**
     * Built once per view by initRvAdapter and cleared in onDestroyView, so a recreated view gets
     * an adapter bound to its own RecyclerView.
     */
    private var mAdapter: BleRemiChooserAdapter? = null
    /**
     * Set only when a discovery connects automatically. It stays null after a pick from the list,
     * so the label in secondStepAnimation falls back to "REMI".
     */
    private var mRemiName: String? = null

    /**
     * Assigned in onAttach and cleared in onDetach.
     */
    var mListener: SetupCallbackListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The platform move transition exists only from API 21, hence the version guard.
            sharedElementEnterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_setup_pairing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration lasts until onDetach, so this runs again on a view recreated from the back
        // stack, and EventBus throws on a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        // Both this call and initRvAdapter dereference view!!, which is only non-null from here
        // on.
        firstStepAnimation()

        // The cast throws if the host is not ActivityNewSetup.
        val activity = activity as ActivityNewSetup
        val mBleManager = activity.mBleManager
        if (null != mBleManager) {
            // Discovery results from the manager come back through onBleEvent as state 10.
            mBleManager.initBle()
        }

        initRvAdapter()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A host without the interface fails at attach time, with a message naming the
            // activity.
            mListener = context as SetupCallbackListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement SetupCallbackListener")
        }
    }


    private fun initRvAdapter() {
        // The null check keeps a second call on the same view from replacing an adapter that may
        // already hold discovered devices.
        if (mAdapter == null) {
            // Starts without a device list. It is filled only in the multi-device branch of state
            // 10.
            mAdapter = BleRemiChooserAdapter(null, context)
            val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            view!!.findViewById<RecyclerView>(R.id.rv_remi_picker)?.layoutManager = layoutManager
            view!!.findViewById<RecyclerView>(R.id.rv_remi_picker)?.isNestedScrollingEnabled = false
            // Passing false to swapAdapter keeps existing item views instead of recycling them.
            view!!.findViewById<RecyclerView>(R.id.rv_remi_picker)?.swapAdapter(mAdapter, false)


        }
    }

    /**
     * With the default posting thread mode the handler runs on the poster's thread, which is why
     * the adapter refresh is pushed to the UI thread.
     */
    @Subscribe
    fun onBleEvent(bleEvent: BleEvent) {
        // Dispatch is on raw state numbers, and any other state is ignored.
        when (bleEvent.eventState) {
            // Remi discovered
            10 ->
            {
                messageLog.error("BleEvent.BLE_EVENT_REMI_DISCOVERED " + bleEvent.bluetoothDevices)
                // Registration lasts until onDetach, so a discovery can still reach this screen
                // after its view is gone (on the back stack); it is dropped then.
                if (view == null) return
                // A null or empty list restarts BLE through reinitialize followed by initBle, so
                // scanning repeats until something is found.
                if (bleEvent.bluetoothDevices != null && !bleEvent.bluetoothDevices.isEmpty()) {
                    // Several devices found: debug users pick one from the list, others connect to the first
                    if (bleEvent.bluetoothDevices?.size!! > 1 && (ParseUser.getCurrentUser() as? User)?.debug!!)
                    {
                        // Positions sent later with state 11 index into this list.
                        mAdapter?.setmDeviceList(bleEvent.bluetoothDevices)
                        activity?.runOnUiThread {
                            mAdapter?.notifyDataSetChanged()
                        }
                        YoYo.with(Techniques.Pulse).playOn(view!!.findViewById<MyTextView>(R.id.tv_click_on_remi))
                        view!!.findViewById<MyTextView>(R.id.tv_click_on_remi)?.visibility = View.VISIBLE
                        view!!.findViewById<RecyclerView>(R.id.rv_remi_picker)?.visibility = View.VISIBLE
                    }
                    else
                    {
                        mRemiName  = bleEvent.bluetoothDevices[0]?.deviceName
                        val activity = activity as ActivityNewSetup
                        val mBleManager = activity.mBleManager
                        if (null != mBleManager) {
                            mBleManager.connectToDevice(bleEvent.bluetoothDevices[0]?.bluetoothDevice!!)
                        }
                        // Runs right after the connect request, without waiting for a connection
                        // result.
                        secondStepAnimation()
                    }
                } else {
                    val activity = activity as ActivityNewSetup
                    val mBleManager = activity.mBleManager
                    if (null != mBleManager) {
                        mBleManager.reinitialize()
                    }
                    activity.mBleManager?.initBle()
                }
            }

            // Remi selected in the list
            11 ->
            {
                // A position of -1 means nothing is selected. With 3 devices, positions 0 to 2
                // pass and 3 is rejected.
                if (bleEvent.pos != -1  && bleEvent.pos < mAdapter?.getmDeviceList()?.size!!) {
                    messageLog.error("BleEvent.BLE_EVENT_REMI_SELECTED : " + bleEvent.pos)
                    // The dialog title is the device's Bluetooth name, and only the positive
                    // button connects.
                    MyMaterialAlertDialog.newInstance(activity, mAdapter?.getmDeviceList()?.get(bleEvent.pos)?.bluetoothDevice?.name, getString(R.string.question_synchro_this_remi), getString(R.string.action_yes), getString(R.string.action_no), null, true).setOnButtonClickedListener(object : MyMaterialAlertDialog.OnButtonClicked {
                        override fun onPositiveButtonClicked(dialog: MaterialDialog, which: DialogAction) {
                            // The bounds are checked again because the list may have been replaced
                            // by a new discovery while the dialog was open.
                            if (bleEvent.pos < mAdapter?.getmDeviceList()?.size!!) {
                                if (mAdapter?.getmDeviceList()?.get(bleEvent.pos)?.bluetoothDevice != null) {
                                    val activity = activity as ActivityNewSetup
                                    val mBleManager = activity.mBleManager
                                    if (null != mBleManager) {
                                        mBleManager.connectToDevice(mAdapter?.getmDeviceList()?.get(bleEvent.pos)?.bluetoothDevice!!)
                                    }

                                    secondStepAnimation()
                                }
                            }
                        }

                        override fun onNegativeButtonClicked(dialog: MaterialDialog, which: DialogAction) {
                            // The dialog is dismissed through the shared static instance held by
                            // MyMaterialAlertDialog.
                            MyMaterialAlertDialog.myMaterialDialog?.dismiss()
                        }

                        override fun onNeutralButtonClicked(dialog: MaterialDialog, which: DialogAction) {

                        }
                    })

                }
            }
            6 -> {
                val mBleManager = (activity as ActivityNewSetup).mBleManager
                if (null != mBleManager) {
                    // State 6 only asks the manager to discover GATT services, and does nothing
                    // without a manager.
                    mBleManager.gattDiscoverServices()
                }
            }
            4 ->
            {
                val mBleManager = (activity as ActivityNewSetup).mBleManager
                if (null != mBleManager) {
                    // State 4 only asks the manager to send its status message.
                    mBleManager.sendStatusMessage()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing both fields makes the next onViewCreated build a fresh adapter and forget the
        // previous device name.
        mAdapter = null
        mRemiName = null
    }

    override fun onDetach() {
        super.onDetach()

        // The dialog may outlive the screen, so it is dismissed here on the UI thread.
        activity?.runOnUiThread {
            MyMaterialAlertDialog.myMaterialDialog?.dismiss()
        }

        // Unregistering here rather than in onDestroyView means events keep arriving while the
        // view is gone, which is why the state 10 handler checks view first.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        mListener = null

    }

    /**
     * Shows the scanning indicator and title, then fades each in only if the layout contains it.
     */
    private fun firstStepAnimation()
    {
        view!!.findViewById<AVLoadingIndicatorView>(R.id.anim_scan)?.visibility = View.VISIBLE

        view!!.findViewById<MyTextView>(R.id.tv_title)?.visibility = View.VISIBLE
        if (view!!.findViewById<AVLoadingIndicatorView>(R.id.anim_scan) != null)
            YoYo.with(Techniques.FadeIn).playOn(view!!.findViewById<AVLoadingIndicatorView>(R.id.anim_scan))

        if (view!!.findViewById<MyTextView>(R.id.tv_title) != null)
            YoYo.with(Techniques.FadeIn).playOn(view!!.findViewById<MyTextView>(R.id.tv_title))
    }

    /**
     * Also flags the activity's mPairing. It retitles the screen and relabels tv_click_on_remi
     * with the device name, then fades out ly_anim and reveals ly_state once that fade ends.
     */
    private fun secondStepAnimation()
    {
        (activity as ActivityNewSetup).mPairing = true
        messageLog.error("start secondStepAnimation")
        if (view!!.findViewById<MyTextView>(R.id.tv_title) != null)
            YoYo.with(Techniques.FadeIn).playOn(view!!.findViewById<MyTextView>(R.id.tv_title))

        view!!.findViewById<MyTextView>(R.id.tv_title)?.setText(getString(R.string.remi_synchronization))

        if (view!!.findViewById<MyTextView>(R.id.tv_click_on_remi) != null)
            YoYo.with(Techniques.FadeOut).playOn(view!!.findViewById<MyTextView>(R.id.tv_click_on_remi))

        // With mRemiName "Remi-A" the label reads "Remi-A " followed by the remi_detected string,
        // and without a name it reads "REMI " followed by the same string.
        if (mRemiName == null)
            view!!.findViewById<MyTextView>(R.id.tv_click_on_remi)?.text = "REMI " + getString(R.string.remi_detected)
        else
            view!!.findViewById<MyTextView>(R.id.tv_click_on_remi)?.text = mRemiName + " " + getString(R.string.remi_detected)

        if (view!!.findViewById<MyTextView>(R.id.tv_click_on_remi) != null)
            YoYo.with(Techniques.FadeIn).playOn(view!!.findViewById<MyTextView>(R.id.tv_click_on_remi))
        view!!.findViewById<MyTextView>(R.id.tv_click_on_remi)?.visibility = View.VISIBLE


        if (view!!.findViewById<RelativeLayout>(R.id.ly_anim) != null)
            YoYo.with(Techniques.FadeOut)
                    .onEnd(object : YoYo.AnimatorCallback {
                        override fun call(animator: Animator) {
                            // The view is gone when the screen was left before the fade ended.
                            if (view == null) return
                            view!!.findViewById<RecyclerView>(R.id.rv_remi_picker)?.visibility = View.INVISIBLE
                            if (view!!.findViewById<RecyclerView>(R.id.rv_remi_picker) != null)
                                YoYo.with(Techniques.FadeOut).playOn(view!!.findViewById<RecyclerView>(R.id.rv_remi_picker))
                            view!!.findViewById<RelativeLayout>(R.id.ly_anim)?.visibility = View.GONE
                            view!!.findViewById<RelativeLayout>(R.id.ly_state)?.visibility = View.VISIBLE
                            // Below API 21, ly_state becomes visible without the fade-in and the
                            // pulse.
                            if (view!!.findViewById<RelativeLayout>(R.id.ly_state) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                YoYo.with(Techniques.FadeIn).duration(1000).onEnd(object : YoYo.AnimatorCallback {
                                    override fun call(animator: Animator) {
                                        // The view is checked again because this callback fires a
                                        // second later and the screen may have been left by then.
                                        if (view != null && view!!.findViewById<RelativeLayout>(R.id.ly_state) != null)
                                            YoYo.with(Techniques.Pulse).repeat(30).playOn(view!!.findViewById<RelativeLayout>(R.id.ly_state))
                                    }
                                }).playOn(view!!.findViewById<RelativeLayout>(R.id.ly_state))
                        }

                    }).playOn(view!!.findViewById<RelativeLayout>(R.id.ly_anim))
        messageLog.error("end secondStepAnimation")
    }
}
