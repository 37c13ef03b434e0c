/*
 * Shows the signal strength of the current Remi and rates it as bad, medium or good. On each start
 * it plays a bouncing animation, creates its presenter once, and starts a single-thread scheduler
 * that asks the presenter for a fresh reading every five seconds. The presenter answers through
 * updateRSSIValue. It also warns with an alert when no Remi is set or the Remi is offline. onStop
 * stops the animation, then shuts down and clears the scheduler, so polling runs only between
 * onStart and onStop and each start builds a new scheduler.
 */
package com.app.urbanhello.activities.wifiChecker

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.app.urbanhello.R
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.managers.SessionManager
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import kotlinx.android.synthetic.main.activity_wifi_checker.*

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class WifiCheckerActivity : AppCompatActivity(), IWifiCheckerView {

    private var mPresenter: WifiCheckerPresenter? = null
    private var scheduler: ScheduledExecutorService? = null
    private var anim: YoYo.YoYoString? = null
    /**
     * Set once the bad-signal help button has been shown, so later bad readings do not fade it in
     * again. Only onCreate resets it, so it stays set across stop and start.
     */
    private var btnDisable: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_checker)
        btnDisable = false
    }

    override fun onStart() {
        super.onStart()
        init()
    }

    private fun init() {
        // The bounce repeats 100 times unless onStop ends it first.
        this.anim = YoYo.with(Techniques.Bounce)
                .repeat(100)
                .playOn(iv_remi)

        // Kept across stop and start, so the same presenter serves every polling session.
        if (this.mPresenter == null) {
            this.mPresenter = WifiCheckerPresenter(this)
        }

        // Poll the Remi signal strength every 5 seconds
        if (scheduler == null) {
            this.scheduler = Executors.newSingleThreadScheduledExecutor()
            // The first request runs at once (delay 0), and every request runs on the executor's
            // thread, not the main thread.
            this.scheduler?.scheduleAtFixedRate({
                this.mPresenter?.askForRemiRSSI()
            }, 0, 5, TimeUnit.SECONDS)
        }

        val sessionManager = SessionManager.getInstance()
        val currentRemi = sessionManager.currentRemiUser

        // The alert appears on every start while the Remi is missing or offline, but polling has
        // already begun either way.
        if (currentRemi == null || !currentRemi.online) {
            MyCustomAlert().build(this)
                    .title(getString(R.string.wifi_off_title))
                    .content(getString(R.string.remi_offline))
                    .icon(R.drawable.ic_warning_black_24dp)
                    .boutonPositiveText(getString(R.string.action_close))
                    .show()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun updateRSSIValue(value: Int) {
        var value_quality_colored: SpannableString

        // The checks run in this order. -1 means no reading and must come first, since it would
        // otherwise fall in the good range. Below -75 is bad, e.g. -80. From -75 to -61 is medium,
        // e.g. -70. -60 and above is good, e.g. -55. Only the bad case also reveals the help
        // button.
        if (value == -1) {
            value_quality_colored = setTextColor(R.color.material_color_red_300, getString(R.string.not_connected), value)
        } else if (value < -75) {

            if (!btnDisable) {
                showBadRSSIButton()
            }

            value_quality_colored = setTextColor(R.color.material_color_red_300, getString(R.string.state_bad), value)

        } else if (value >= -75 && value < -60) {

            value_quality_colored = setTextColor(R.color.material_color_orange_300, getString(R.string.state_medium), value)

        } else {

            value_quality_colored = setTextColor(R.color.material_color_green_300, getString(R.string.state_good), value)

        }

        tv_rssi_value?.setText(value_quality_colored, TextView.BufferType.SPANNABLE)
    }

    private fun setTextColor(colorResID: Int, label: String, value: Int): SpannableString {

        val header = getString(R.string.header_quality_connection)
        // The text is header, space, label, space, then the value in parentheses, e.g. a bad
        // reading ends in "(-80)".
        val value_quality = "$header $label ($value)"
        val value_quality_colored = SpannableString(value_quality)
        // The span runs from header.length to header.length + label.length + 1. This colours the
        // space and the label but not the number. For a 3-letter label after an 8-char header,
        // chars 8 to 11 are coloured.
        value_quality_colored.setSpan(ForegroundColorSpan(ContextCompat.getColor(applicationContext, colorResID)), header.length, (header.length + label.length
                + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return value_quality_colored
    }

    private fun showBadRSSIButton() {

        // The check keeps the fade from being played on a missing view. The next lines use safe
        // calls for the same reason.
        if (btn_bad_rssi != null) {
            YoYo.with(Techniques.FadeIn).playOn(btn_bad_rssi)
        }
        btn_bad_rssi?.visibility = View.VISIBLE
        btn_bad_rssi?.setOnClickListener {

            var locale: Locale?;

            // Android N and later take the first locale of the configuration's list. Older
            // versions read the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = this.getResources().getConfiguration().locale;
            }

            // The country, not the language, picks the page: only a country code of fr gets the
            // French help page, and every other country gets the English one.
            val helpUrl = if (locale?.getCountry()?.toLowerCase() == "fr") "http://www.vendor.example/fr/content/42-remi-en-limite-de-reception-wifi" else "http://www.vendor.example/en/content/42-remi-en-limite-de-reception-wifi"

            val uri = Uri.parse(helpUrl)
            val gotoBrowser = Intent(Intent.ACTION_VIEW, uri)
            startActivity(gotoBrowser)
        }

        btnDisable = true
    }

    override fun onStop() {
        super.onStop()
        anim?.stop()
        // shutdown lets a running request finish but starts no new ones. Clearing the field lets
        // init create a fresh scheduler on the next start.
        scheduler?.shutdown()
        scheduler = null
    }

}
