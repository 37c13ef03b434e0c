/*
 * Runs light calibration for the session's current Remi. The start button writes a calibrate
 * command to the Remi record, saves it, shows a progress dialog and starts polling. Each poll
 * fetches the record every 3 s until its cmd field is empty, and then startCalibration hides the
 * controls and fills a progress bar for 40 s. When that time is up, stopCalibration shows a
 * finished alert and closes the screen 2 s later. The materialDialog field is shared by these
 * steps, and each step dismisses it only while it is showing.
 */
package com.app.urbanhello.activities

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.managers.SessionManager
import com.app.urbanhello.models.Remi
import com.app.urbanhello.utils.MyButton
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.parse.GetCallback
import com.parse.ParseException

class CalibrationActivity : RActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration)
        findViewById<MyButton>(R.id.btn_start_calibration).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // The command ends with a random number from 0 to 999, for example
                // calibrate_light:417.
                SessionManager.getInstance()?.currentRemiUser?.cmd = "calibrate_light:" + (Math.random() * 1000).toInt()
                // The save is asynchronous, so the first poll can be scheduled before the save
                // completes.
                SessionManager.getInstance()?.currentRemiUser?.saveInBackground()

                materialDialog = MaterialDialog.Builder(this@CalibrationActivity)
                .title(getString(R.string.action_loading))
                .content(getString(R.string.init_calibration))
                .progress(true, 0)
                .show()


                // The first fetch happens 3 s after this call.
                checkForCmdAccepted()

            }
        })

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The dialog may be null or already closed, so it is dismissed only while it is
                // showing.
                if (materialDialog?.isShowing ?: false) {
                    materialDialog?.dismiss()
                }
                finish()
            }
        })
    }

    fun checkForCmdAccepted() {


        // Polls every 3 s with no retry limit until the command is cleared, or until the
        // screen is closed.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (isFinishing) return


                SessionManager.getInstance().currentRemiUser?.fetchInBackground(object : GetCallback<Remi>{
                    override fun done(remi: Remi?, e: ParseException?) {
                        // This is checked again because the fetch can return after the screen has
                        // started closing.
                        if (isFinishing) return

                        // A null or empty cmd means the device has taken the command, so the local
                        // run starts. A failed fetch counts as still pending.
                        if (remi != null && (remi.cmd == null || remi.cmd?.length == 0)) {
                            startCalibration()
                            if (materialDialog?.isShowing ?: false) {
                                materialDialog?.dismiss()
                            }
                        } else {
                            // Each retry schedules one new delayed check only after the previous
                            // fetch has returned, so fetches never overlap.
                            checkForCmdAccepted()
                        }

                    }
                })


            }
        }, 3000)
    }

    fun startCalibration() {
        // onTick increments this tick counter, which never goes above 100.
        var count = 0;

        YoYo.with(Techniques.FadeOut).duration(300).playOn(findViewById<MyButton>(R.id.btn_start_calibration))
        findViewById<MyButton>(R.id.btn_start_calibration).visibility = View.INVISIBLE

        YoYo.with(Techniques.FadeOut).duration(300).playOn(findViewById<ImageView>(R.id.iv_back))
        findViewById<ImageView>(R.id.iv_back).visibility = View.INVISIBLE

        // The timer ticks every 900 ms over 40 s, which is roughly 44 ticks, so count stops near
        // 44 and the 100 cap is not reached before onFinish.
        object : CountDownTimer(40000, 900) {
            override fun onFinish() {
                stopCalibration()
            }

            override fun onTick(millisUntilFinished: Long) {
                if (count < 100) {
                    count++
                }
                findViewById<ProgressBar>(R.id.progress_bar)?.progress = count

            }

        }.start()



    }

    fun stopCalibration() {
        if (materialDialog?.isShowing ?: false) {
            materialDialog?.dismiss()
        }
        // The alert is closed by the delayed task below and not by the user.
        MyMaterialAlertDialog.newInstance(this, getString(R.string.calibration_title), getString(R.string.calibration_done), null, null, null, false)

        // After 2 s the alert is dismissed and the activity finishes, which ends the calibration
        // flow.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                MyMaterialAlertDialog.customDismiss(this@CalibrationActivity)
                finish()
            }
        }, 2000)

    }


}
