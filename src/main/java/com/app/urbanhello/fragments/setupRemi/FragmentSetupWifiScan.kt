/*
 * Runs the Wi-Fi selection step of a setup flow. It shows a scanning animation, asks the host
 * ActivityNewSetup's BLE manager to start a scan, and lists the hotspots handed to
 * updateRecyclerView. Tapping an open hotspot sends its SSID at once. A secured hotspot, or a
 * hidden network typed in by name, first goes through MaterialDialog prompts. Every path builds
 * the same wlan_connection JSON, sends it with sendMessage and plays the end animation, which
 * swaps the list for a status text. The adapter field ties onViewCreated, updateRecyclerView and
 * onDestroyView together: it is null outside the view's lifetime, so late results change nothing.
 */
package com.app.urbanhello.fragments.setupRemi

import android.animation.Animator
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.activities.ActivityNewSetup
import com.app.urbanhello.adapters.WifiHotspotItem
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.WifiHotspot
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import kotlinx.android.synthetic.main.fragment_setup_wifi_scan.*

class FragmentSetupWifiScan : RFragment() {

    // Null before initWifiItemRecyclerView runs and again after onDestroyView. Every use goes
    // through ?., so a scan result that arrives outside that window adds no items.
    private var mFastAdapter: FastItemAdapter<WifiHotspotItem>? = null

    // Only inflates the layout. The synthetic view properties resolve against the fragment's view,
    // so they are first touched in onViewCreated, after this returns.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)


        return inflater.inflate(R.layout.fragment_setup_wifi_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The scan animation is shown before the scan starts, so the screen shows progress until
        // updateRecyclerView swaps it for the list.
        setEnterAnimationView()
        initWifiItemRecyclerView()

        // The cast throws if the fragment is hosted by any other activity. A null mBleManager
        // means no scan is started and the list stays empty.
        val bleManager = (activity as ActivityNewSetup).mBleManager
        bleManager?.startWifiScan()


        // Hidden network: ask for the SSID first, then for the password
        tv_wifi_not_found?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Both nested dialogs capture these vars. The SSID dialog's input callback fills
                // ssid before the password dialog opens; that dialog's submit button reads ssid and
                // its own field, since its input callback runs only after the submit callback.
                var ssid: String = "null"
                var psk: String = "null"

                // Guards the dialog against a detached fragment or a finishing activity, where the
                // context!! below would throw or the dialog could not be shown.
                if (activity != null && isAdded && !activity!!.isFinishing) {
                    // The click already arrives on the UI thread, and runOnUiThread runs the
                    // action immediately in that case, so the dialog opens synchronously.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            MaterialDialog.Builder(context!!)
                                    .title(getString(R.string.hidden_network))
                                    .content(getString(R.string.name_hidden_network))
                                    .input("SSID", "", object : MaterialDialog.InputCallback {
                                        override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                                            if (input == null || input.isEmpty()) {
                                                ssid = "aaa"
                                            } else {
                                                ssid = input.toString()
                                            }
                                        }
                                    }).positiveText(getString(R.string.action_submit))
                                    .negativeText(getString(R.string.action_cancel))
                                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {

                                            MaterialDialog.Builder(context!!)
                                                    .title(getString(R.string.hidden_network))
                                                    .content(getString(R.string.password_hidden_network))
                                                    .input(getString(R.string.password), "", object : MaterialDialog.InputCallback {
                                                        override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                                                            if (input == null || input.isEmpty()) {
                                                                psk = "aaa"
                                                            } else {
                                                                psk = input.toString()
                                                            }
                                                        }
                                                    })
                                                    .positiveText(getString(R.string.action_submit))
                                                    .negativeText(getString(R.string.action_cancel))
                                                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                                                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                                            // For example, ssid My"Net and password a\b give
                                                            // {"wlan_connection":{"ssid":"My\"Net","passphrase":"a\\b"}}.
                                                            // The passphrase comes straight from the dialog's
                                                            // field rather than from psk.
                                                            val config = "{\"wlan_connection\":{\"ssid\":\"" + escapeJson(ssid) + "\"" + "," + "\"passphrase\":\"" + escapeJson(dialog.inputEditText!!.text) + "\"}}"

                                                            // The host activity is looked up again at submit
                                                            // time rather than reused from onViewCreated, so it
                                                            // reflects the activity attached when the user
                                                            // confirms.
                                                            val bleManager = (activity as ActivityNewSetup).mBleManager
                                                            bleManager?.sendMessage(config)

                                                            activity?.runOnUiThread(object : Runnable {
                                                                override fun run() {
                                                                    setEndAnimation()
                                                                }
                                                            })
                                                        }
                                                    })
                                                    .show()
                                        }
                                    })
                                    .show()
                        }
                    })
                }
            }
        })
    }

    // Creates the adapter, attaches it to rv_wifi_hotspot in a vertical list and installs the tap
    // handler that turns a hotspot into a connection message. It must run before
    // updateRecyclerView, or results are dropped.
    private fun initWifiItemRecyclerView() {
        messageLog.error("initWifiItemRecyclerView")
        mFastAdapter = FastItemAdapter()
        val viewManager: RecyclerView.LayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        rv_wifi_hotspot?.adapter = mFastAdapter
        rv_wifi_hotspot?.layoutManager = viewManager


        mFastAdapter?.withOnClickListener(object : OnClickListener<WifiHotspotItem> {
            override fun onClick(v: View?, adapter: IAdapter<WifiHotspotItem>, item: WifiHotspotItem, position: Int): Boolean {
                // A security value of 0 is handled as an open network: no prompt, and the
                // passphrase is an empty string. SSID Cafe, for example, is sent as
                // {"wlan_connection":{"ssid":"Cafe","passphrase":""}}.
                if (item.getmCurrentWifi().mSecurity == 0) {
                    val configuration = "{\"wlan_connection\":{\"ssid\":\"${escapeJson(item.getmCurrentWifi().mName)}\"" + "," + "\"passphrase\":\"" + "" + "\"}}"
                    val bleManager = (activity as ActivityNewSetup).mBleManager
                    bleManager?.sendMessage(configuration)
                    // Closes a password dialog left open from an earlier tap on a secured hotspot
                    // before the screen moves to its end state.
                    materialDialog?.dismiss()
                    setEndAnimation()
                    // The boolean tells FastAdapter whether this listener consumed the click. The
                    // open-network path returns false and the password path returns true.
                    return false

                } else {
                    // The dialog is stored in materialDialog so the show-password checkbox and the
                    // submit button can reach its input field.
                    materialDialog = MaterialDialog.Builder(activity!!)
                            .title(item.getmCurrentWifi().mName)
                            .content(R.string.pairing_enter_wifi_password)
                            .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            .checkBoxPrompt(getString(R.string.show_password), false, object : CompoundButton.OnCheckedChangeListener {
                                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                                    if (isChecked && materialDialog != null && materialDialog.inputEditText != null) {
                                        materialDialog.inputEditText!!.transformationMethod = HideReturnsTransformationMethod.getInstance()

                                    } else if (materialDialog != null && materialDialog.inputEditText != null) {
                                        materialDialog.inputEditText!!.transformationMethod = PasswordTransformationMethod.getInstance()
                                    }
                                }
                            })
                            .input(getString(R.string.password), "", object : MaterialDialog.InputCallback {
                                // Deliberately empty, because the submit callback reads the input
                                // field directly.
                                override fun onInput(dialog: MaterialDialog, input: CharSequence?) {

                                }
                            })

                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    // Nothing is sent if the fragment has been detached since the
                                    // dialog opened, because the activity cast below needs a live
                                    // host.
                                    if (dialog.inputEditText != null && isAdded && activity != null) {
                                        val configuration = "{\"wlan_connection\":{\"ssid\":\"" + escapeJson(item.getmCurrentWifi().mName) + "\"" + "," + "\"passphrase\":\"" + escapeJson(dialog.inputEditText!!.text) + "\"}}"
                                        val bleManager = (activity as ActivityNewSetup).mBleManager
                                        bleManager?.sendMessage(configuration)
                                        materialDialog.dismiss()
                                        setEndAnimation()
                                    }
                                }
                            })
                            .show()

                    return true
                }
            }

        })

    }

    // Escapes backslashes and quotes so the value stays a valid JSON string
    private fun escapeJson(value: Any?): String {
        // Backslashes are doubled before quotes are escaped, and the order matters. a"b becomes
        // a\"b. Reversed, the backslash added for the quote would be doubled too, giving a\\"b,
        // which ends the string early. value.toString() turns a null value into the text null.
        return value.toString().replace("\\", "\\\\").replace("\"", "\\\"")
    }

    // Can be called from any thread, since all view and adapter work is posted to the UI thread.
    // With no activity attached, nothing happens. An empty list still reveals the list area, just
    // with no rows.
    fun updateRecyclerView(scanResult: List<WifiHotspot>) {
        messageLog.error("updateRecyclerView : " + scanResult + " size: " + scanResult.size)

        activity?.runOnUiThread(object : Runnable {
            override fun run() {

                setEnterRecyclerViewAnimation()

                // The list is replaced, not merged, so each scan result shows only its own
                // hotspots.
                mFastAdapter?.clear()
                for (i in scanResult.indices) {
                    if (mFastAdapter == null) {
                        messageLog.error("not adding wifi hotspot")
                    } else {
                        messageLog.error("adding wifi hotspot")

                        // Each WifiHotspot is wrapped in a WifiHotspotItem built with the current
                        // activity.
                        mFastAdapter?.add(WifiHotspotItem(scanResult[i], activity))
                    }
                }

                // Already on the UI thread here, so this runs immediately after the items are
                // added.
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        mFastAdapter?.notifyDataSetChanged()
                    }
                })
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing the items and removing the click listener drop the adapter's references to
        // items built with the activity. The null then makes later updateRecyclerView calls add
        // nothing.
        mFastAdapter?.clear()
        mFastAdapter?.withOnClickListener(null)
        mFastAdapter = null

        MyMaterialAlertDialog.customDismiss(activity!!)
    }

    // Ends the step once a configuration has been sent. The list slides down, and when that
    // animation ends the status text fades in and then pulses 40 more times on Lollipop and newer.
    // The null checks inside the callbacks cover a view that is destroyed while an animation runs.
    internal fun setEndAnimation() {

        if (rv_wifi_hotspot != null) {
            YoYo.with(Techniques.SlideOutDown).onEnd(object : YoYo.AnimatorCallback {
                override fun call(animator: Animator?) {

                    tv_state_wifi?.visibility = View.VISIBLE
                    if (tv_state_wifi != null) {
                        YoYo.with(Techniques.FadeIn).onEnd(object : YoYo.AnimatorCallback {
                            override fun call(animator: Animator?) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tv_state_wifi != null) {
                                    YoYo.with(Techniques.Pulse).repeat(40).playOn(tv_state_wifi)
                                }
                            }
                        }).playOn(tv_state_wifi)
                    }
                }

            }).playOn(rv_wifi_hotspot)
        }

        // These run in the same call right after the slide-out is started, so the list and
        // description are set to GONE without waiting for the animation callback.
        rv_wifi_hotspot?.visibility = View.GONE
        ly_desc?.visibility = View.GONE
        if (ly_desc != null) {
            YoYo.with(Techniques.FadeOut).playOn(ly_desc)
        }

    }

    // Switches from the scanning state to the list state: it hides the scan animation and the
    // status text, retitles the screen, fades out the description and shows the hidden-network
    // link and the list.
    fun setEnterRecyclerViewAnimation() {

        messageLog.error("setEnterRecyclerViewAnimation")
        // A scan result posted before the screen was left finds no view.
        if (view == null) return
        // anim_scan is used without ?., so this line relies on the view check above.
        anim_scan.smoothToHide()

        tv_state_wifi?.visibility = View.GONE

        if (tv_title_wifi_scan != null) {
            YoYo.with(Techniques.FadeIn).playOn(tv_title_wifi_scan)
        }
        tv_title_wifi_scan?.text = getString(R.string.slect_wifi)
        rv_wifi_hotspot?.visibility = View.VISIBLE

        tv_desc_wifi_scan?.visibility = View.GONE
        if (tv_desc_wifi_scan != null) {
            YoYo.with(Techniques.FadeOut).playOn(tv_desc_wifi_scan)
        }

        tv_wifi_not_found?.visibility = View.VISIBLE
        if (tv_wifi_not_found != null) {
            YoYo.with(Techniques.FadeIn).playOn(tv_wifi_not_found)
        }


        messageLog.error("setEnterRecyclerViewAnimation")
        rv_wifi_hotspot?.visibility = View.VISIBLE
        if (rv_wifi_hotspot != null) {
            YoYo.with(Techniques.SlideInUp).playOn(rv_wifi_hotspot)
        }
    }

    // Puts the screen into the scanning state by fading in the description and the scan animation,
    // the latter over 1000 ms. setEnterRecyclerViewAnimation reverses this when results arrive.
    private fun setEnterAnimationView() {
        if (tv_desc_wifi_scan != null) {
            YoYo.with(Techniques.FadeIn).playOn(tv_desc_wifi_scan)
        }
        tv_desc_wifi_scan?.visibility = View.VISIBLE

        anim_scan?.visibility = View.VISIBLE
        if (anim_scan != null) {
            YoYo.with(Techniques.FadeIn).duration(1000).playOn(anim_scan)
        }

    }

}
