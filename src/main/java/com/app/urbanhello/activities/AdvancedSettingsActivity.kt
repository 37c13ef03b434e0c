/*
 * Offers advanced device actions: a log-sending switch, a network reset, a Bluetooth erase, a
 * factory reset and removal of the device from the account. Each device action writes a command
 * string onto the session's current device object with setCmd and saves it in the background. The
 * three destructive actions first ask for confirmation through MyCustomAlert, and only its
 * positive callback acts. Factory reset and removal finish the activity with RESULT_OK and an
 * "action" extra, "factory_rst" or "remove", for the caller to react to.
 */
package com.app.urbanhello.activities

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.app.urbanhello.R
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.managers.SessionManager
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.MyButton
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import org.json.JSONException
import java.util.Random

class AdvancedSettingsActivity : RActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_settings)
        setColor(R.id.appBar)
        setColor()

        // When sleepTrackingControl is null, neither branch runs and the tracking row keeps the
        // visibility set in the layout.
        if (mSessionManager?.sleepTrackingControl != null && mSessionManager?.sleepTrackingControl == true) {
            val lyEnableTrack = findViewById<RelativeLayout>(R.id.ly_enable_track)
            lyEnableTrack?.visibility = View.VISIBLE

            val switchEnableTrack = findViewById<SwitchCompat>(R.id.iv_switch_enable_track)
            // The switch shows the inverse of dontSendLogs, so checked means logs are sent. A
            // change only updates the in-memory device object; nothing is saved here.
            switchEnableTrack?.setOnCheckedChangeListener({ _, isChecked ->
                SessionManager.getInstance().currentRemiUser?.dontSendLogs = !isChecked
            })
            // The initial state is set after the listener is attached. If setting it fires the
            // listener, the listener writes back the value that was just read, so dontSendLogs is
            // unchanged.
            switchEnableTrack?.isChecked = !SessionManager.getInstance().currentRemiUser?.dontSendLogs!!
        } else if (mSessionManager?.sleepTrackingControl != null && mSessionManager?.sleepTrackingControl == false) {
            val lyEnableTrack = findViewById<RelativeLayout>(R.id.ly_enable_track)
            lyEnableTrack?.visibility = View.GONE
        }

        val btnResetAllRemiNetwork = findViewById<MyButton>(R.id.btn_reset_all_remi_network)
        btnResetAllRemiNetwork?.setOnClickListener {
            // The command is the action name plus a random number from 0 to 99, for example
            // "remove_network:42", so two taps in a row usually store different values.
            SessionManager.getInstance().currentRemiUser?.setCmd("remove_network:" + Random().nextInt(100))
            // The callback ignores e, so the toast appears whether or not the save succeeded.
            SessionManager.getInstance().currentRemiUser?.saveInBackground(object : SaveCallback{
                override fun done(e: ParseException?) {
                    // The toast is posted through runOnUiThread so it is shown on the UI thread.
                    this@AdvancedSettingsActivity.runOnUiThread(java.lang.Runnable {
                        Toast.makeText(this@AdvancedSettingsActivity, getString(R.string.remi_deco), Toast.LENGTH_LONG).show()
                    })
                }
            })
        }

        val btnEraseBluetooth = findViewById<MyButton>(R.id.btn_erase_bluetooth)
        btnEraseBluetooth?.setOnClickListener {
            MyCustomAlert().build(this@AdvancedSettingsActivity)
                .title(getString(R.string.reset_ble_title))
                .icon(R.drawable.ic_bluetooth)
                .content(getString(R.string.reset_ble_content))
                .boutonPositiveText(getString(R.string.action_yes))
                .boutonNegativeText(getString(R.string.action_no))
                .setOnActionListener(object : MyCustomAlert.OnActionListener {
                    override fun onDismiss() {}
                    override fun onPositiveAction(dialog: Dialog?) {
                        // The command is saved without a callback, and the Snackbar is shown at
                        // once rather than after the save completes.
                        mSessionManager.currentRemiUser.setCmd("erase_bt_flash:" + Random().nextInt(100))
                        mSessionManager.currentRemiUser.saveInBackground()
                        Snackbar.make(findViewById<ConstraintLayout>(R.id.ly_main), R.string.reset_ble_done, Snackbar.LENGTH_LONG).show()
                    }
                    override fun onNegativeAction(dialog: Dialog?) {
                        dialog?.dismiss()
                    }
                })
                .show()
        }

        val btnFactoryReset = findViewById<MyButton>(R.id.btn_factory_reset)
        btnFactoryReset?.setOnClickListener {
            MyCustomAlert().build(this@AdvancedSettingsActivity)
                .title(getString(R.string.alert_attention))
                .content(getString(R.string.factory_reset_warning))
                .boutonPositiveText(getString(R.string.action_yes))
                .boutonNegativeText(getString(R.string.action_no))
                .setOnActionListener(object : MyCustomAlert.OnActionListener {
                    override fun onDismiss() {}
                    override fun onPositiveAction(dialog: Dialog?) {
                        mSessionManager.currentRemiUser.setCmd("factory_rst:" + Random().nextInt(100))
                        mSessionManager.currentRemiUser.saveInBackground()
                        Snackbar.make(findViewById<ConstraintLayout>(R.id.ly_main), R.string.factory_reset_done, Snackbar.LENGTH_LONG).show()
                        // The activity finishes 600 ms after the Snackbar is shown, returning
                        // RESULT_OK with action "factory_rst".
                        Handler().postDelayed({
                            val returnIntent = Intent()
                            returnIntent.putExtra("action","factory_rst")
                            setResult(RESULT_OK, returnIntent)
                            finish()
                        }, 600)
                    }
                    override fun onNegativeAction(dialog: Dialog?) {
                        dialog?.dismiss()
                    }
                })
                .show()
        }

        val btnRemoveRemi = findViewById<MyButton>(R.id.btn_remove_remi)
        btnRemoveRemi?.setOnClickListener{

            MyCustomAlert().build(this@AdvancedSettingsActivity)
                .title(getString(R.string.remove_remi))
                .content(getString(R.string.are_you_sure_to_removes_remi))
                .boutonPositiveText(getString(R.string.action_yes))
                .boutonNegativeText(getString(R.string.action_no))
                .setOnActionListener(object : MyCustomAlert.OnActionListener {
                    override fun onPositiveAction(dialog: Dialog?) {
                        // With no ACL on the device object, the handler returns and nothing is
                        // changed or saved.
                        if (mSessionManager.currentRemiUser!!.acl == null)
                        // Nothing to do
                            return
                        val acl = mSessionManager.currentRemiUser!!.acl
                        // Read and write access on the device object are revoked both for the
                        // public ("*") and for the current user's object id.
                        acl.setReadAccess("*", false)
                        acl.setWriteAccess("*", false)
                        acl.setReadAccess(ParseUser.getCurrentUser().getObjectId(), false)
                        acl.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), false)
                        if (mSessionManager == null || mSessionManager.currentRemiUser == null)
                        // nothing to do
                            return
                        val currentRemiUser = mSessionManager.currentRemiUser
                        currentRemiUser!!.acl = acl
                        // The ACL is saved first, and its callback then refreshes the current user
                        // whatever e holds. The "remis" array is therefore edited from the
                        // server's copy of the user.
                        currentRemiUser.saveInBackground(object : SaveCallback {
                            override fun done(e: ParseException?) {

                                ParseUser.getCurrentUser().fetchInBackground(object : GetCallback<ParseObject>{
                                    override fun done(parseObject: ParseObject?, parseException: ParseException?) {

                                        // The fetched object is cast to User. If the fetch
                                        // returned null, the cast gives null and the removal stops
                                        // here.
                                        val user : User? = parseObject as User?

                                        if(user != null)
                                        {
                                            // The user's current device is cleared before its id
                                            // is removed from the list. Both changes are saved by
                                            // the single saveInBackground call further down.
                                            user.setCurrentRemi(null)

                                            // remove remi object
                                            val jarray = user.getJSONArray("remis")
                                            if (jarray != null) {
                                                var index = -1
                                                try {
                                                    // The loop scans every entry and keeps the last
                                                    // match. For example, ["a","b","a"] with id "a"
                                                    // gives index 2, so only that last entry is removed.
                                                    for (i in 0 until jarray.length()) {
                                                        if (mSessionManager.currentRemiUser!!.objectId == jarray.getString(i))
                                                            index = i
                                                    }
                                                    if (index >= 0) {
                                                        // JSONArray.remove exists only from API 19. On older
                                                        // devices the array is saved with the id still in
                                                        // it.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                            jarray.remove(index)
                                                        }
                                                        // The list is saved back only when a match was
                                                        // found. When index stays -1, nothing is saved and
                                                        // the activity stays open.
                                                        user.setArrayListRemi(jarray)
                                                        user.saveInBackground(object : SaveCallback {
                                                            override fun done(e: ParseException?) {
                                                                // Only a successful save shows the Snackbar and
                                                                // finishes with action "remove" after 600 ms. On
                                                                // failure the activity stays open with no message.
                                                                if (e == null) {
                                                                    Snackbar.make(findViewById<ConstraintLayout>(R.id.ly_main), R.string.success_remove_remi, Snackbar.LENGTH_LONG).show()
                                                                    Handler().postDelayed({
                                                                        val returnIntent = Intent()
                                                                        returnIntent.putExtra("action","remove")
                                                                        setResult(RESULT_OK, returnIntent)
                                                                        finish()
                                                                    }, 600)
                                                                }
                                                            }
                                                        })
                                                    }
                                                }
                                                catch (e : JSONException) { }
                                            }
                                        }
                                    }
                                })
                            }
                        })
                    }
                    override fun onNegativeAction(dialog: Dialog?) {
                        dialog?.dismiss()
                    }
                    override fun onDismiss() {}
                })
                .show()
        }
    }

    /**
     * No result is set on this path, so the caller receives the default RESULT_CANCELED with no
     * "action" extra.
     */
    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
    }
}
