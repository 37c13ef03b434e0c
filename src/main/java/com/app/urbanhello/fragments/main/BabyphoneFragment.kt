/*
 * Runs the babyphone screen for the session's current REMI. It starts and stops audio monitoring
 * and keeps the buttons and level meter in step with session state. A start goes from
 * startBabyphone through the key check and a runtime permission request to two started services
 * and a "startAudioCall" cloud function call. stopBabyphone clears the session flags, deletes the
 * REMI's Audio_Call rows and stops both services. Events arrive over EventBus, which is registered
 * in onResume and dropped in onDestroy: volume levels feed the meter, socket states redraw or
 * reset the view, and a message event forces a re-pair prompt and a stop.
 */
package com.app.urbanhello.fragments.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.activities.ActivityNewSetup
import com.app.urbanhello.events.AudioCallEvent
import com.app.urbanhello.events.AudioEvent
import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.events.NetworkEvent
import com.app.urbanhello.events.RemiEvent
import com.app.urbanhello.events.SocketEvent
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.AudioCall
import com.app.urbanhello.services.BabyphoneManagerService
import com.app.urbanhello.services.BackgroundBabyphoneService
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MessageLog
import com.app.urbanhello.utils.MyTextView
import com.app.urbanhello.utils.VuMeter
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.parse.ParseCloud
import com.parse.ParseQuery
import com.wang.avi.AVLoadingIndicatorView
import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * setView reads the monitoring state it draws, such as whether the babyphone is started or
 * talking, from mSessionManager and not from the fields declared here.
 */
class BabyphoneFragment : RFragment() {
    private var isListening: Boolean = false
    private var isTalking: Boolean = false
    private var mNotificationManager: NotificationManager? = null
    /**
     * Set from an AudioCallEvent only while the fragment is attached and the phone is online. It
     * is cleared in onDestroyView.
     */
    var mAudioCall: AudioCall? = null
    private var babyWasOff = false
    private val maxNoise: Int = 65500

    /**
     * Gives the inherited logger this class's TAG before any lifecycle method writes to it.
     */
    init {
        messageLog = MessageLog(TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_babyphone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Show the background warning dialog until the user chooses not to see it again
        if (activity != null && !HelperMethods.getValueSharedPref(activity, "babyphoneBatteryOptimizationDialog")){
            messageLog.error("onStopTrackingTouch")
            MyCustomAlert(activity)
                    .title(activity?.getString(R.string.warning)!!)
                    .content(getString(R.string.dialog_babyphone_background))
                    .boutonNegativeText(getString(R.string.btn_not_show_again))
                    .boutonPositiveText(getString(R.string.action_close))
                    .setOnActionListener(object : MyCustomAlert.OnActionListener{
                        override fun onDismiss() {
                        }

                        override fun onNegativeAction(dialog: Dialog?) {
                            // Storing true here is the only way the check above stops showing the
                            // warning. The positive button only dismisses, so the dialog comes
                            // back on the next view creation.
                            HelperMethods.setValueSharedPref(activity,
                                    "babyphoneBatteryOptimizationDialog", true)
                        }

                        override fun onPositiveAction(dialog: Dialog?) {
                            dialog?.dismiss()
                        }
                    }).show()

        }
        // Runs whether or not the warning is shown, so the REMI fetch does not wait on the dialog.
        init()
    }

    /**
     * Does nothing when there is no current REMI. Otherwise InitFetchCallback receives the fetched
     * REMI.
     */
    private fun init() {
        val remi = mSessionManager.currentRemiUser
        remi?.fetchInBackground(InitFetchCallback(this))
    }

    /**
     * Shows a dialog offering ActivityNewSetup (with "fromBaby" set) and returns false when the
     * stored audio-call key is missing. Returns true when a key is present.
     */
    fun showKeyMissingDialog(): Boolean {
        if (activity != null && HelperMethods.getAudioCallKey(activity) == null || HelperMethods.getAudioCallKey(activity).isEmpty()) {
            MyMaterialAlertDialog.newInstance(activity, getString(R.string.new_babyphone), getString(R.string.please_synchro), getString(R.string.synchro), getString(R.string.action_cancel), null, true).setOnButtonClickedListener(object : MyMaterialAlertDialog.OnButtonClicked {
                override fun onPositiveButtonClicked(dialog: MaterialDialog, which: DialogAction) {
                    if (activity != null) {
                        val intent = Intent(activity, ActivityNewSetup::class.java)
                        intent.putExtra("fromBaby", true)
                        activity?.startActivity(intent)
                    }
                }

                override fun onNegativeButtonClicked(dialog: MaterialDialog, which: DialogAction) {
                    if (activity != null) {
                        dialog.dismiss()
                    }
                }

                override fun onNeutralButtonClicked(dialog: MaterialDialog, which: DialogAction) {}
            })
            return false
        }
        return true
    }

    @Subscribe
    fun onEventGetAudioCall(audioCallEvent: AudioCallEvent) {
        // Events that arrive while detached or offline are dropped, so mAudioCall keeps its
        // previous value.
        if (activity != null && HelperMethods.isOnline(activity)) {
            messageLog.error("onEventGetAudioCall")
            mAudioCall = audioCallEvent.audioCall
        }
    }

    @Subscribe
    fun OnVolumeChanged(event: AudioEvent) {
        // Only AudioEvents with state 2 reach the meter. The session owner's name must also equal
        // the current REMI's name, and it is compared against an empty string when there is no
        // current REMI. A plain @Subscribe runs on the posting thread.
        if (event.state == 2) {
            if (mSessionManager?.currentUserBabyphoneSession == (mSessionManager.currentRemiUser?.name ?: "")) {
                val vuMeter = view!!.findViewById<VuMeter>(R.id.vu_meter)
                vuMeter?.setVolumeProgress(event.volume)
            }
        }
    }

    // Asks the cloud function to start an audio call for the current REMI
    fun beginBabyphoneInitialization(onlyTalking: Boolean) {
        // The REMI's objectId is sent under "remiId". onlyTalking is not sent; it goes to
        // StartAudioCallCallback, which receives the cloud function's result.
        val params = HashMap<String, Any>()
        params["remiId"] = mSessionManager.currentRemiUser.objectId
        ParseCloud.callFunctionInBackground("startAudioCall", params, StartAudioCallCallback(this, onlyTalking))
    }

    fun startBabyphone(onlyTalking: Boolean) {
        messageLog.error("startBabyphone()")
        // The key dialog comes first. askPermissionToStartBabyphone then checks the key again, so
        // with no key the dialog is the only effect.
        if (activity != null && isAdded)
            showKeyMissingDialog()
        askPermissionToStartBabyphone(onlyTalking)
    }

    private fun askPermissionToStartBabyphone(onlyTalking: Boolean) {
        if (activity != null && HelperMethods.getAudioCallKey(activity).isNotEmpty()) {
            // Dexter asks for all four permissions in one request. The listener acts only when
            // every one is granted; with any denial nothing starts.
            val permissions = Dexter.withActivity(activity)
                    .withPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WAKE_LOCK,
                            Manifest.permission.INTERNET)
            permissions.withListener(object : MultiplePermissionsListener {
                @SuppressLint("BatteryLife")
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        // Recording the REMI name as the session owner first is what lets setView
                        // and OnVolumeChanged match this session to the current REMI.
                        mSessionManager.currentUserBabyphoneSession = mSessionManager.currentRemiUser?.name
                        context?.startService(Intent(context, BackgroundBabyphoneService::class.java))
                        context?.startService(Intent(context, BabyphoneManagerService::class.java))
                        // From Android M, when the app is not exempt from battery optimizations,
                        // the system screen asking for that exemption is opened. Any exception,
                        // such as no activity handling the intent, is printed and the start
                        // carries on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                val intent = Intent()
                                val packageName: String? = activity?.packageName
                                val pm: PowerManager? = activity?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                                if (pm != null && packageName != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                                    intent.data = Uri.parse("package:$packageName")
                                    startActivity(intent)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // The cloud call and the analytics event follow the service starts,
                        // whatever happened with the battery request.
                        beginBabyphoneInitialization(onlyTalking)
                        val event = CustomEvent("StartBabyphone")
                        Answers.getInstance().logCustom(event)
                    }
                }

                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                    // Lets the system permission prompt go ahead without showing a rationale of
                    // its own.
                    token.continuePermissionRequest()
                }
            }).check()
        }
    }

    fun stopBabyphone() {
        messageLog.error("stopBabyphone")
        // Flags are cleared before teardown so that the closing setView draws from stopped-state
        // values.
        mSessionManager?.babyphoneStoppedCauseOfException = false
        mSessionManager.setIsBabyphoneStarted(false)
        removeAudioCall()
        activity?.stopService(Intent(context, BackgroundBabyphoneService::class.java))
        activity?.stopService(Intent(context, BabyphoneManagerService::class.java))
        val vuMeter = view!!.findViewById<VuMeter>(R.id.vu_meter)

        // The meter drops to 0 here, but setView's UI runnable then sets it to 1.
        vuMeter?.setVolumeProgress(0)
        setView()
    }

    override fun onResume() {
        super.onResume()
        // EventBus throws when an already registered subscriber registers again. The check makes
        // each resume safe to repeat.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (mSessionManager.currentRemiUser != null && mSessionManager.currentRemiUser != null && mSessionManager.currentRemiUser?.objectId != mSessionManager.currentRemiUser.objectId) {
            setView()
        }
    }

    @Subscribe
    fun onEventRemiSelected(remi: RemiEvent) {
        // Only REMI_SELECTED triggers a redraw; other RemiEvent states are ignored.
        if (remi.state == RemiEvent.REMI_SELECTED) {
            setView()
        }
    }

    @Subscribe
    fun onNetworkChangeDetected(networkEvent: NetworkEvent) {
    }

    @Subscribe
    fun onSocketEvent(socketEvent: SocketEvent) {
        // Socket states arrive as integer codes, and codes not listed fall through to the empty
        // else. For 130 the view is redrawn and any dialog dismissed. When the session is still
        // talking, the start-talking event is posted again and the ripple is shown.
        when (socketEvent.socketState) {
            130 -> {
                messageLog.error("SOCKET_SOK")
                setView()
                if (activity != null) {
                    dismissDialog()
                }
                if (mSessionManager.isTalking) {
                    EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_START_TALKING))
                    // A plain @Subscribe handler may run off the main thread, so the ripple's
                    // visibility is changed through runOnUiThread.
                    activity?.runOnUiThread(Runnable {
                        view!!.findViewById<AVLoadingIndicatorView>(R.id.ripple_view)?.visibility = View.VISIBLE
                    });
                }
            }
            125 -> {
                messageLog.error("SOCKET_SIW")
            }
            126 -> {
                messageLog.error("SOCKET_ERROR on babyphoneFragment")
            }
            131 -> messageLog.error("SocketEvent.RESTART")
            124 -> {
                // Code 124 clears the started and talking flags before redrawing, so setView draws
                // both buttons from those cleared values.
                mSessionManager.babyphoneStarted = false
                mSessionManager.isTalking = false
                setView()
                // The alert appears only for error "12", and only while the fragment is added and
                // its activity is not finishing.
                if (socketEvent.error == "12" && isAdded && activity != null && !activity!!.isFinishing) {
                    activity?.runOnUiThread {
                        val alertDialog = MyCustomAlert()
                        var title = getString(R.string.too_many_reco_baby)
                        // The text is built line by line: the too-many-reconnections message, then
                        // the stop-at label with ": " and the current time in short date and short
                        // time form, then the reason label with ": " followed by one reason.
                        title += "\n" + getString(R.string.babyphone_stop_at) + " : " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date().time) + "\n"

                        title += getString(R.string.v_reason) + " : "
                        // The reason is picked in order. If the REMI's online flag is false, the
                        // offline-event text is used. If the REMI is online but the phone is
                        // offline, the lost-connection text is used. Otherwise the
                        // REMI-disconnected text is used. With no current REMI, only the phone
                        // check applies.
                        if (mSessionManager?.currentRemiUser != null) {
                            val isOnline = mSessionManager?.currentRemiUser?.online!!
                            if (!isOnline)
                                title += getString(R.string.offline_due_to_event)
                            else if (!HelperMethods.isOnline(context))
                                title += getString(R.string.the_phone_has_lost_connexion)
                            else title += getString(R.string.remi_is_disconnect)
                        } else if (!HelperMethods.isOnline(context))
                            title += getString(R.string.the_phone_has_lost_connexion)
                        else title += getString(R.string.remi_is_disconnect)
                        alertDialog.build(activity, getString(R.string.warning), title, getString(R.string.action_close), "", R.drawable.ic_babyphone, null).show()
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun pairAgainMissingDialog() {
        // Uses the same buttons and actions as the key-missing dialog but with the disconnected
        // title. It is shown with no condition.
        MyMaterialAlertDialog.newInstance(activity, getString(R.string.babyhone_deconnected), getString(R.string.please_synchro), getString(R.string.synchro), getString(R.string.action_cancel), null, true).setOnButtonClickedListener(object : MyMaterialAlertDialog.OnButtonClicked {
            override fun onPositiveButtonClicked(dialog: MaterialDialog, which: DialogAction) {
                if (activity != null) {
                    val intent = Intent(activity, ActivityNewSetup::class.java)
                    intent.putExtra("fromBaby", true)
                    activity?.startActivity(intent)
                }
            }

            override fun onNegativeButtonClicked(dialog: MaterialDialog, which: DialogAction) {
                if (activity != null) {
                    dialog.dismiss()
                }
            }

            override fun onNeutralButtonClicked(dialog: MaterialDialog, which: DialogAction) {}
        })
    }
    // This method will be called when a MessageEvent is posted. Only the service's re-pair
    // message carries a text; the screens' state codes (a sound download ended, a timeout) are
    // not for the babyphone. A talk-only start shows no connecting dialog to dismiss.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onMessageEvent(messageEvent: MessageEvent) {
        // Non-null messages run in this order: the open dialog is dismissed, the re-pair prompt is
        // shown, then stopBabyphone tears the session down.
        if (messageEvent.message == null) return
        materialDialog?.dismiss();
        pairAgainMissingDialog()
        stopBabyphone()
    }

    fun listeners() {
        // Each listener object is given this fragment. The mic uses a touch listener, so it sees
        // press and release, while the other two buttons react to clicks.
        view!!.findViewById<ImageView>(R.id.btn_mic)?.setOnTouchListener(TalkTouchListener(this))
        view!!.findViewById<ImageView>(R.id.btn_babyphone)?.setOnClickListener(StartClickListener(this))
        view!!.findViewById<ImageView>(R.id.btn_notification)?.setOnClickListener(NotificationClickListener(this))
    }

    fun showOfflineREMIDialog() {
        if (activity != null)
            // The dialog is kept in materialDialog, the same field onMessageEvent dismisses.
            // Nothing is shown when detached.
            materialDialog = MaterialDialog.Builder(activity!!)
                    .title(activity?.getString(R.string.wifi_off_title)!!)
                    .content(getString(R.string.offline_due_to_event))
                    .positiveText(getString(R.string.action_close))
                    .onPositive(OfflineDialogDismissCallback)
                    .show()
    }

    @SuppressLint("SetTextI18n")
    fun setView() {
        // Guards against redrawing once the fragment is detached, since every step below needs the
        // activity, the view or getString.
        if (activity == null || !isAdded)
            return
        messageLog.error("setView mSessionManager.currentUserBabyphoneSession: ${mSessionManager.currentUserBabyphoneSession} mSessionManager.currentRemiUser?.objectId : ${mSessionManager.currentRemiUser?.objectId}")
        // The REMI is refreshed in the background through SetViewFetchCallback. The UI below is drawn
        // right away from the values already cached.
        mSessionManager.currentRemiUser?.fetchInBackground(SetViewFetchCallback(this))
        activity?.runOnUiThread(Runnable {
            // Each redraw puts the meter at 1, whatever level it showed before.
            view!!.findViewById<VuMeter>(R.id.vu_meter)?.setVolumeProgress(1)
            if (mSessionManager.currentRemiUser != null && mSessionManager.currentRemiUser?.name != null) {
                // The label is the babyphone_litsening string plus " %s", filled with the REMI
                // name. With no REMI or no name the previous text stays.
                view!!.findViewById<MyTextView>(R.id.tv_remi_connected_id)?.text = (getString(R.string.babyphone_litsening) + " %s")
                        .format(mSessionManager.currentRemiUser.name)
            }

            // The ripple is only hidden here, when not talking. When talking it is left as it is;
            // the socket 130 case is what shows it.
            if (mSessionManager.isTalking) {
                view!!.findViewById<ImageView>(R.id.btn_mic)?.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.micro_actif_x1000))

            } else {
                view!!.findViewById<ImageView>(R.id.btn_mic)?.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.micro_inactif_x1000))
                view!!.findViewById<AVLoadingIndicatorView>(R.id.ripple_view)?.visibility = View.INVISIBLE
                messageLog.error("stoprippleaniamtio")
            }
            // The icon is active only when the babyphone is started and the session owner matches
            // the current REMI. For example, if a session started for REMI "A" and the user then
            // selects "B", the icon reads inactive even though the session is still started.
            if (mSessionManager.babyphoneStarted && mSessionManager?.currentUserBabyphoneSession == mSessionManager.currentRemiUser?.name ?: "") {
                view!!.findViewById<ImageView>(R.id.btn_babyphone)?.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.picto_babymonitor_actif_x1000))
            } else
                view!!.findViewById<ImageView>(R.id.btn_babyphone)?.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.picto_babymonitor_non_actif_x1000))

        })
    }

    /**
     * With no current REMI, no query is made. Matching Audio_Call rows are handed to
     * AudioCallDeleteCallback.
     */
    fun removeAudioCall() {
        if (mSessionManager.currentRemiUser == null)
            return
        val query = ParseQuery.getQuery<AudioCall>("Audio_Call")
        // Rows are matched on the REMI pointer, so every Audio_Call row linked to this REMI is
        // returned to the callback.
        query.whereEqualTo("REMI", mSessionManager.currentRemiUser)
        query.findInBackground(AudioCallDeleteCallback)
    }

    override fun onStop() {
        super.onStop()
        // Only logs. The EventBus registration stays in place while the fragment is stopped.
        messageLog.error("onStop")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The references are cleared and the meter destroyed. The button and sensitivity listeners
        // are unset so that they no longer reach this fragment.
        mNotificationManager = null
        mAudioCall = null
        view!!.findViewById<VuMeter>(R.id.vu_meter)?.destroy()
        view!!.findViewById<ImageView>(R.id.btn_babyphone)?.setOnClickListener(null)
        view!!.findViewById<ImageView>(R.id.btn_mic)?.setOnClickListener(null)
        view!!.findViewById<VuMeter>(R.id.vu_meter)?.setOnSensitivityChangeListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onResume, so subscribers stay live from the first resume
        // until destroy.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * Passed to MessageLog in init, so every log line from this fragment carries it.
         */
        val TAG = "BabyphoneFragment"
    }
}
