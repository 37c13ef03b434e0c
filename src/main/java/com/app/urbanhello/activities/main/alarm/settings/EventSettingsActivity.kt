/*
 * Hosts the editing screen for either an alarm or a nap, chosen from the session's nap mode, by
 * placing the matching settings fragment and reading the edited object back from it when the user
 * saves. Saving starts a background save, shows a loading dialog and opens a 15-second window,
 * tracked by mTimeOut. During that window an EventLiveQuery event confirms the save and closes the
 * screen with an "add" or "save" result. If no confirmation arrives in time, the dialog is
 * replaced by a warning, while delete and cancel also finish the activity, the former with a
 * "remove" result.
 */
package com.app.urbanhello.activities.main.alarm.settings

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.activities.RActivity
import com.app.urbanhello.events.EventLiveQuery
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.models.Event
import com.app.urbanhello.models.Nap
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MyTextView
import com.parse.DeleteCallback
import com.parse.SaveCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class EventSettingsActivity : RActivity() {

    internal var mAlarm: Event? = null
    internal var mNap: Nap? = null
    /**
     * 1 selects alarm editing and 2 selects nap editing. It is set once in onCreate from the
     * session's nap mode and read by loadFragment, init and deleteEvent.
     */
    internal var type: Int? = null
    /**
     * The fragment placed in fragment_container. saveEvent reads the edited alarm or nap from it,
     * so loadFragment must have set it before any save.
     */
    private var mView: IEventSettingsView? = null
    private var action: String? = null
    /**
     * True while no save is pending. saveEvent sets it false, and it goes back to true when
     * onEventLiveQuery confirms the save or the 15-second timer fires; onEventLiveQuery ignores
     * events while it is true.
     */
    internal var mTimeOut = true

    override fun onStop() {
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_settings)

        // Subscribes onEventLiveQuery to EventLiveQuery posts, and onDestroy removes the
        // subscription. The check avoids the exception EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val bundle = intent.extras

        // type has to be known before loadFragment and init run, since both branch on it.
        type = if (mSessionManager.isNapMode()) {
            2
        } else {
            1
        }

        action = bundle?.getString("action")

        messageLog.error("type : " + type)
        messageLog.error("action : " + action)

        loadFragment()

        reconnectLiveQuery()

        init()
    }

    private fun init() {
        if (mSessionManager?.getBackgroundColor() != null) {
            // Bar colours need API 21, so older devices only get the top bar tinted. The
            // navigation bar colour is passed through manipulateColor with 0.7 and the status bar
            // colour with 1.0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.navigationBarColor = HelperMethods.manipulateColor(mSessionManager?.getBackgroundColor()!!, .7f)
                window.statusBarColor = HelperMethods.manipulateColor(mSessionManager?.getBackgroundColor()!!, 1.0f
                )
            }
            val lyAlarmTopBar = findViewById<View>(R.id.ly_alarm_top_bar) as LinearLayout?
            lyAlarmTopBar?.setBackgroundColor(mSessionManager?.getBackgroundColor()!!)
        }

        val ivAlarmCancelBtn = findViewById<View>(R.id.iv_alarm_cancel_btn) as ImageView?
        ivAlarmCancelBtn?.setOnClickListener { cancel() }

        val ivAlarmValidateBtn = findViewById<View>(R.id.iv_alarm_validate_btn) as ImageView?
        ivAlarmValidateBtn?.setOnClickListener { saveEvent() }

        // Keeps the session's selected alarm or nap. Either may be null for a new event, and
        // deleteEvent deletes whichever one is held here.
        if (type == 1) {
            mAlarm = mSessionManager?.getAlarmSelected()
        } else if (type == 2) {
            mNap = mSessionManager?.getSelectedNap()
        }
    }

    private fun loadFragment() {
        messageLog.error("load fragment : " + type)
        // mView keeps the fragment as IEventSettingsView so saveEvent can read the edited object
        // without the concrete type. If type is neither 1 nor 2, no fragment is placed and mView
        // stays null.
        if (type == 1) {
            messageLog.error("load fragment AlarmSettingsFragment")
            findViewById<MyTextView>(R.id.tv_top_bar)?.setText(getString(R.string.alarm))
            mView = AlarmSettingsFragment()
            if (mView != null) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, mView as AlarmSettingsFragment)
                        .commit()
            }
        } else if (type == 2) {
            findViewById<MyTextView>(R.id.tv_top_bar)?.setText(getString(R.string.timer))
            messageLog.error("load fragment NapSettingsFragment")
            mView = NapSettingsFragment()
            if (mView != null) {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, mView as NapSettingsFragment).commit()
            }
        }
    }

    private fun saveEvent() {

        if (!mSessionManager.isNapMode()) {

            mAlarm = mView?.getEvent()

            messageLog.error("saving alarm..." + mAlarm?.getObjectId())

            // The callback is empty, so completion is only detected through onEventLiveQuery or
            // the timeout.
            mAlarm?.saveInBackground(SaveCallback { })

        } else {

            // A nap must have a duration. Returning here skips the loading dialog and timer, so
            // the screen stays open for correction.
            if (mView?.getNap()?.getDuration() == null) {
                Snackbar.make(
                    findViewById<View>(R.id.ly_main),
                    getString(R.string.nap_error_duration),
                    Snackbar.LENGTH_LONG
                )
                    .show()
                return
            }

            // Only the case where both of the first two entries are zero is rejected. For example,
            // [0, 0] fails, while [0, 5] or [1, 0] goes on to save.
            if (mView?.getNap()?.getDuration()!!.get(0) == 0) {
                if (mView?.getNap()?.getDuration()!!.get(1) == 0) {

                    Snackbar.make(
                        findViewById<View>(R.id.ly_main),
                        getString(R.string.nap_error_duration),
                        Snackbar.LENGTH_LONG
                    )
                        .show()
                    return
                }
            }

            mNap = mView?.getNap()

            messageLog.error("saving nap ..." + mNap?.getObjectId())

            mNap?.saveInBackground { e ->
                messageLog.error("nap saved..." + mNap?.getObjectId())
            }
        }

        // Opens the pending-save window, since onEventLiveQuery only acts while this is false.
        mTimeOut = false

        materialDialog = startLoadingDialog(
            0,
            getString(R.string.dialog_saving), false
        )

        // Warn the user if the save has not completed after 15 seconds
        if (!mTimeOut) {
            // After 15000 ms the window closes regardless of outcome. If confirmation already
            // arrived, returnActivityResult has finished the activity, so the isFinishing check
            // skips the warning; otherwise the loading dialog is dismissed and the not-saved alert
            // is shown.
            Handler().postDelayed({
                mTimeOut = true
                if (!isFinishing && !isDestroyed) {
                    if (mTimeOut) {
                        runOnUiThread(Runnable {
                            if (materialDialog != null) {
                                materialDialog?.dismiss()
                            }
                            MyCustomAlert()
                                .build(this@EventSettingsActivity)
                                .title(getString(R.string.alert_attention))
                                .content(getString(R.string.error_event_not_saved))
                                .icon(R.drawable.ic_warning_black_24dp)
                                .boutonPositiveText(getString(R.string.action_close))
                                .show()
                        })
                        messageLog.error("timeout on event save")
                    }
                }
            }, 15000)
        }
    }

    fun deleteEvent() {
        // Closes any dialog still open, such as the loading dialog, before materialDialog is
        // reassigned to the confirmation.
        runOnUiThread { dismissDialog() }

        materialDialog = MaterialDialog.Builder(this)
            .title(getString(R.string.action_delete))
            .content(R.string.dialog_remove_alarm)
            .positiveText(getString(R.string.action_yes))
            .negativeText(getString(R.string.action_no))
            .onNegative { dialog, which -> }
            .onPositive { dialog, which ->
                // Once the delete succeeds, the "remove" result is set before cancel finishes
                // the activity. A failed delete leaves the screen open.
                val deleted = DeleteCallback { e ->
                    if (e == null) {
                        returnActivityResult("remove")
                        cancel()
                    } else Snackbar.make(findViewById<View>(R.id.ly_main), getString(R.string.error_occured_retry), Snackbar.LENGTH_LONG).show()
                }
                // Deletes the object init loaded for the current type. If that reference is null,
                // nothing is deleted and the confirmation simply closes.
                if (type == 1) {
                    mAlarm?.deleteInBackground(deleted)
                } else if (type == 2) {
                    mNap?.deleteInBackground(deleted)
                }
            }
            .show()
    }

    /**
     * Runs for every EventLiveQuery post while registered. The two log calls only report ids and
     * state and change nothing.
     */
    @Subscribe
    fun onEventLiveQuery(eventLiveQuery: EventLiveQuery) {

        messageLog.error(
            ("" + mAlarm?.getObjectId() + " ===== EVENT LIVE QUERY "
                    + " state : " + eventLiveQuery.getState()
                    + "EventSettingActivity ===== "
                    + " " + eventLiveQuery.getRemi()?.getEventSaved()) + " remi : "
                    + eventLiveQuery.getRemi()?.getObjectId() + " mTimeOut = " + mTimeOut
        )

        messageLog.error(
            ("" + mNap?.getObjectId() + " ===== EVENT LIVE QUERY "
                    + "EventSettingActivity ===== "
                    + " " + eventLiveQuery.getRemi()?.getEventSaved() + " remi : "
                    + eventLiveQuery.getRemi()?.getObjectId())
        )

        // Acts only while a save is pending, the event carries a remi and the session reports it
        // alive. isRemiAlive is unwrapped with !!, so a null result would throw here.
        if (!mTimeOut && eventLiveQuery?.getRemi() != null) {

            if (mSessionManager?.isRemiAlive()!!) {
                messageLog.error("onEventLiveQuery test 0")

                // "add" is chosen when the session had no selected alarm or nap, meaning a new
                // event. It is also chosen when the remi's saved event or nap id equals the object
                // just saved. Anything else gives "save", for example an edited existing alarm
                // whose id differs from getEventSaved.
                if (mSessionManager?.getAlarmSelected() == null && mSessionManager?.getSelectedNap() == null) {
                    messageLog.error("onEventLiveQuery test 1")
                    returnActivityResult("add")
                } else if (eventLiveQuery.getRemi().getEventSaved() != null && mAlarm != null && if (mAlarm?.getObjectId() != null) mAlarm?.getObjectId()!!.equals(
                        eventLiveQuery.getRemi().getEventSaved()
                    ) else false
                ) {
                    messageLog.error("onEventLiveQuery test 1")
                    returnActivityResult("add")
                } else if (eventLiveQuery.getRemi()
                        .getNapSaved() != null && mNap != null && if (mNap?.getObjectId() != null) mNap?.getObjectId()!!.equals(
                        eventLiveQuery.getRemi().getNapSaved()
                    ) else false
                ) {
                    messageLog.error("onEventLiveQuery test 1")
                    returnActivityResult("add")
                } else {
                    returnActivityResult("save")
                }
                // The save is confirmed, so later updates no longer act on it.
                mTimeOut = true
            }
        }
    }

    /**
     * Puts mAlarm's objectId (null when editing a nap) and the action into the result, sets
     * RESULT_OK and finishes with the slide-out animation. The three branches store the same
     * value, and their conditions cover both a null and a non-null selected alarm, so action is
     * always written.
     */
    internal fun returnActivityResult(action: String) {
        val returnIntent = Intent()
        val bundle = Bundle()
        bundle.putString("objectId", mAlarm?.getObjectId())
        if (mAlarm != null && mSessionManager.getAlarmSelected() != null && mAlarm?.getObjectId() != null) {
            bundle.putString("action", action)
        } else if (mSessionManager.getAlarmSelected() != null) {
            bundle.putString("action", action)
        } else if (mSessionManager.getAlarmSelected() == null) {
            bundle.putString("action", action)
        }

        returnIntent.putExtras(bundle)

        messageLog.error("extra : " + bundle.getString("action"))

        setResult(Activity.RESULT_OK, returnIntent)
        finish()
        overridePendingTransition(R.anim.anim_nothing, R.anim.slide_out)
    }

    /**
     * Back never leaves directly. "Yes" starts saveEvent, which keeps the screen open until
     * confirmation or timeout, and "no" leaves through cancel without setting a result.
     */
    override fun onBackPressed() {
        messageLog.error("onBackPressed")

        if (!isFinishing && !isDestroyed) {
            MyCustomAlert()
                .build(this)
                .title(getString(R.string.alert_attention))
                .content(getString(R.string.dialog_save_changes))
                .boutonPositiveText(getString(R.string.action_yes))
                .boutonNegativeText(getString(R.string.action_no))
                .setOnActionListener(object : MyCustomAlert.OnActionListener {
                    override fun onPositiveAction(dialog: Dialog?) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        saveEvent()
                    }

                    override fun onNegativeAction(dialog: Dialog?) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }

                        cancel()
                    }

                    override fun onDismiss() {

                    }
                }).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Accessors for the object held by this screen. Which of the two is non-null follows type and
     * what init or saveEvent stored.
     */
    fun getAlarm(): Event? {
        return mAlarm
    }

    fun getNap(): Nap? {
        return mNap
    }

    /**
     * Clears both references and finishes. Without an earlier setResult the caller sees the
     * default cancelled result, but after a delete the "remove" result already set by
     * returnActivityResult stands.
     */
    internal fun cancel() {
        mAlarm = null
        mNap = null
        finish()
        overridePendingTransition(R.anim.anim_nothing, R.anim.slide_out)
    }
}
