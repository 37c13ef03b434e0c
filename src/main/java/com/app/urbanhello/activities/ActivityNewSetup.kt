/*
 * An Android activity that takes the user through pairing a device over Bluetooth LE and giving it
 * Wi-Fi credentials, swapping setup fragments in one container as the device replies. BleManager
 * passes each JSON string the device sends to analyseRemiResponse through bleCallbacks. Success
 * codes there move the flow to the Wi-Fi scan, version question or finalization steps, while
 * failures either restart the Wi-Fi step or fall back to the intro with an error dialog. mFragment
 * records which step is on screen and steers back presses and disconnect handling, while
 * isTokenAlreadySent, needUsbUpdate and mRemiObjectId carry state from one device message to the
 * next. The pairing step only loads after permissions, Bluetooth LE support and Bluetooth and
 * location checks pass, and timeout events arrive through EventBus between onCreate and onDestroy.
 */
package com.app.urbanhello.activities

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.util.Base64
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.setupRemi.AskUserVersionFragment
import com.app.urbanhello.fragments.setupRemi.FragmentSetupFinalization
import com.app.urbanhello.fragments.setupRemi.FragmentSetupHelp
import com.app.urbanhello.fragments.setupRemi.FragmentSetupIntro
import com.app.urbanhello.fragments.setupRemi.FragmentSetupPairing
import com.app.urbanhello.fragments.setupRemi.FragmentSetupWifiScan
import com.app.urbanhello.fragments.setupRemi.SetupCallbackListener
import com.app.urbanhello.managers.BleManager
import com.app.urbanhello.managers.ParseSDKManager
import com.app.urbanhello.models.PairingResponse
import com.app.urbanhello.models.ParseTokenResponse
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.HelperMethods
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.parse.ParseCloud
import com.parse.ParseUser

import java.util.Arrays
import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Fragments report their button taps back through SetupCallbackListener.OnActionButtonClicked.
 */
class ActivityNewSetup : RActivity(), SetupCallbackListener {

    var mBleManager: BleManager? = null
    var mFragment: Fragment? = null
    /**
     * Holds the step that was on screen when help was opened; loadHelpFragment is the only place
     * that sets it here.
     */
    private var mTempFragment: Fragment? = null

    /**
     * Set to true as soon as a token request starts, not when the token arrives, so success code 2
     * starts at most one request per activity instance; error code 9 sets it as well.
     */
    private var isTokenAlreadySent = false
    /**
     * Set when a success code 0 reports version -10. While it is true, a later code 0 goes to the
     * Wi-Fi scan and a successful code 3 does not open finalization. The intro button and success
     * code 2 clear it.
     */
    private var needUsbUpdate = false
    /**
     * Cleared whenever the intro loads; onBackPressed reads it to decide whether leaving the
     * pairing step needs a confirmation.
     */
    var mPairing = false

    /**
     * objectId from the most recent success code 2, used as the key when an audio call pairing key
     * is stored.
     */
    var mRemiObjectId : String? = null
    var bleCallbacks: BleManager.OnBLEListener = object : BleManager.OnBLEListener {
        override fun onMessageStringReceived(message: String) {
            analyseRemiResponse(message)
        }

        override fun onStatusChanged(status: Int) {

            // Only status 7 is acted on, and only while the pairing or Wi-Fi scan step is shown:
            // dialogs are dismissed, the BLE manager is reset, the intro is reloaded and the
            // remi_disconnected alert is shown. On any other step the status is ignored.
            when (status) {
                7 -> {
                    if (mFragment is FragmentSetupPairing || mFragment is FragmentSetupWifiScan) {
                        MyMaterialAlertDialog.customDismiss(this@ActivityNewSetup)
                        mBleManager?.reinitialize()
                        loadIntroFragment()
                        MyMaterialAlertDialog.newInstance(this@ActivityNewSetup, getString(R.string.error_occured), getString(R.string.remi_disconnected), null, null, null, true)
                    }

                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_setup)

        // The listener is attached before the first fragment loads, so every device message from
        // here on goes through analyseRemiResponse.
        mBleManager = BleManager.getInstance(this, applicationContext)
        mBleManager?.setOnBLEListener(bleCallbacks)

        // The check keeps a second register call from being made for the same instance.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        loadIntroFragment()
    }

    /**
     * Clears mPairing and, through beginFragmentTransaction, empties the back stack, so the intro
     * is always the root step.
     */
    private fun loadIntroFragment() {
        mPairing = false
        messageLog.error("loadIntroFragment")
        mFragment = FragmentSetupIntro()
        beginFragmentTransaction()
    }

    /**
     * Any failure while sending the welcome mail, including a current user that is not a User, is
     * only printed, and pairing goes on.
     */
    internal fun loadPairingFragment() {
        val params = HashMap<String, String>()
        try {
            val user = ParseUser.getCurrentUser() as User
            if (!user.debug) {
                val firstLaunch = HelperMethods.isFirstRun(this)
                if (firstLaunch) {
                    params.put("email", user.getEmail())
                    // Sent at most when the helper reports a first run and the user is not in
                    // debug mode; nothing here reads the call's result.
                    ParseCloud.callFunctionInBackground<String>("sendWelcomeMail", params)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        messageLog.error("loadPairingFragment")
        mFragment = FragmentSetupPairing()
        // The transaction only runs when iv_android_phone is in the current layout. It is pushed
        // onto the back stack, so a plain back press pops it and shows the intro again.
        if (findViewById<ImageView>(R.id.iv_android_phone) != null) {
            ViewCompat.setTransitionName(findViewById<ImageView>(R.id.iv_android_phone), "android_phone_transition")


            supportFragmentManager.beginTransaction()
                    .addToBackStack(FragmentSetupPairing::class.java.simpleName)
                    .addSharedElement(findViewById<ImageView>(R.id.iv_android_phone), "android_phone_transition")
                    .replace(R.id.container, mFragment!!).commitAllowingStateLoss()
        }
    }

    /**
     * Also reused after Wi-Fi errors to show a fresh scan step. The countdown timer is stopped
     * first so it cannot fire once the step has changed.
     */
    fun loadWifiScanFragment() {
        stopCountDownTimer()

        mFragment = FragmentSetupWifiScan()
        beginFragmentTransaction()
    }


    private fun loadSetupFinalizationFragment() {
        stopCountDownTimer()
        mFragment = FragmentSetupFinalization()
        beginFragmentTransaction()
    }

    private fun loadAskVersionFragment() {
        stopCountDownTimer()
        mFragment = AskUserVersionFragment()
        beginFragmentTransaction()
    }


    /**
     * The BLE link is reset before help is shown. Help is added to the back stack, and
     * onBackPressed sends the user from it to a fresh intro.
     */
    fun loadHelpFragment() {
        mBleManager?.reinitialize()

        mTempFragment = mFragment
        mFragment = FragmentSetupHelp()
        messageLog.error("loadPairingFragment")
        supportFragmentManager.beginTransaction()
                .addToBackStack(FragmentSetupHelp::class.java.simpleName)
                .replace(R.id.container, FragmentSetupHelp()).commitAllowingStateLoss()
    }


    /**
     * Queues one popBackStack per back-stack entry, then replaces the container with mFragment.
     * For example, after pairing was pushed, the count is 1, one pop is queued and the new step
     * becomes the only one. commitAllowingStateLoss lets this run after state is saved, and
     * nothing is committed once the activity is finishing.
     */
    private fun beginFragmentTransaction() {
        messageLog.error("beginFragmentTransaction")
        val fm = supportFragmentManager
        val count = fm.backStackEntryCount
        for (i in 0 until count) {
            fm.popBackStack()
        }
        MyMaterialAlertDialog.customDismiss(this)
        if (!isFinishing)
            supportFragmentManager?.beginTransaction()?.replace(R.id.container, mFragment!!)?.commitAllowingStateLoss()

    }

    /**
     * The TAG is matched against fragment class simple names; tags from any other fragment are
     * only logged.
     */
    override fun OnActionButtonClicked(TAG: String) {
        messageLog.error("OnActionButtonClicked : " + TAG)

        if (TAG == FragmentSetupIntro::class.java.simpleName) {
            needUsbUpdate = false
            askPermissionsToStartPairing()
        } else if (TAG == FragmentSetupFinalization::class.java.simpleName) {
            stopSetup()
        }


    }

    /**
     * Checks run in a fixed order: a pairing_key wins first, then a provisionning_status of
     * "failed", and only after those is success_code read. So a message carrying both a key and a
     * status is handled as a key.
     */
    private fun analyseRemiResponse(message: String) {
        val pairingResponse = Gson().fromJson(message, PairingResponse::class.java)
        messageLog.error("analyseRemiResponse : " + message)
        //PAIRING KEY
        if (pairingResponse.pairing_key != null) {
            messageLog.error("GET AUDIO CALL PAIRING KEY : " + Arrays.toString(pairingResponse.pairing_key))
            // With Base64.NO_WRAP the stored key has no line breaks. mRemiObjectId is only set by
            // success code 2, so the key is stored under the id from the last code 2, or null if
            // none has arrived yet.
            HelperMethods.setAudioCallKey(this, Base64.encodeToString(pairingResponse.pairing_key, Base64.NO_WRAP), mRemiObjectId)
        }//ERROR
        else if (pairingResponse.provisionning_status != null && pairingResponse.provisionning_status == "failed") {
            //ERROR 8 : ignored
            if (pairingResponse != null && pairingResponse.error_code == 8) {

            }// ERROR 9 : request a token and send it again
            else if (pairingResponse != null && pairingResponse.error_code == 9) {
                // Unlike success code 2, this branch requests and sends a new token even if one
                // was already sent.
                mParseManager.getParseRestrictedToken(object : ParseSDKManager.OnGetTokenListener {
                    override fun onGetToken(token: ParseTokenResponse?) {
                        if (token != null) {
                            messageLog.error("Token Succeed")
                            mBleManager?.sendToken(token)
                        } else {
                            messageLog.error("Token Failed")
                        }
                    }
                })
                isTokenAlreadySent = true
                //Other Errors
            } else {
                // Other failures while on the Wi-Fi scan step reload that step first. Codes 3, 4,
                // 6 and 7 then show a no-network message, and code 1 shows a wrong-password
                // message. Any other code, or a failure on another step, goes through showError,
                // which ends on the intro. For example, code 5 on the scan step reloads the scan
                // and then the intro.
                if (mFragment is FragmentSetupWifiScan) {
                    if (materialDialog != null && materialDialog!!.isShowing)
                        materialDialog!!.dismiss()

                    loadWifiScanFragment()

                    if (pairingResponse != null && pairingResponse.error_code == 4) {
                        MyMaterialAlertDialog.newInstance(this, getString(R.string.error), getString(R.string.no_network_access), null, null, null, true)
                    } else if (pairingResponse != null && pairingResponse.error_code == 3) {
                        MyMaterialAlertDialog.newInstance(this, getString(R.string.error), getString(R.string.no_network_access), null, null, null, true)
                    } else if (pairingResponse != null && pairingResponse.error_code == 1) {
                        MyMaterialAlertDialog.newInstance(this, getString(R.string.error), getString(R.string.wrong_wif_password), null, null, null, true)

                    } else if (pairingResponse != null && pairingResponse.error_code == 7) {
                        MyMaterialAlertDialog.newInstance(this, getString(R.string.error), getString(R.string.no_network_access), null, null, null, true)
                    } else if (pairingResponse != null && pairingResponse.error_code == 6) {
                        MyMaterialAlertDialog.newInstance(this, getString(R.string.error), getString(R.string.no_network_access), null, null, null, true)
                    }
                    else {
                        showError(pairingResponse?.error_code)
                    }
                }
                else {
                    showError(pairingResponse?.error_code)
                }
            }


        } else {
            messageLog.error("analyseRemiResponse : " + message + " code : " + pairingResponse.success_code + " version = " + pairingResponse.version)

            // Worked case for code 0: the first code 0 with version -10 opens the version question
            // and sets needUsbUpdate. A second code 0 with -10 then finds the flag set and opens
            // the Wi-Fi scan, as does any other version.
            when (pairingResponse.success_code) {
                0 -> {
                    if (!needUsbUpdate && pairingResponse.version == -10) {
                        loadAskVersionFragment()
                        needUsbUpdate = true
                    } else {
                        loadWifiScanFragment()
                    }
                }
                // Clears the update flag, keeps the device's objectId for key storage and sends a
                // restricted token, guarded by isTokenAlreadySent.
                2 -> {

                    needUsbUpdate = false
                    mRemiObjectId = pairingResponse.objectId
                    messageLog.error("code 2 : " + mRemiObjectId)
                    //We just send the token once
                    if (!isTokenAlreadySent) {
                        mParseManager.getParseRestrictedToken(object : ParseSDKManager.OnGetTokenListener {
                            override fun onGetToken(token: ParseTokenResponse?) {
                                if (token != null) {
                                    messageLog.error("Token Succeed")
                                    mBleManager?.sendToken(token)
                                } else {
                                    messageLog.error("Token Failed")
                                }
                            }
                        })
                        isTokenAlreadySent = true
                    }
                }
                // Only a provisionning_status of exactly "success" moves on. The finalization step
                // is shown and the device is then asked for its babyphone key.
                3 -> {
                    if (pairingResponse.provisionning_status == "success") {
                        messageLog.error("pairingResponse.version : " + pairingResponse.version + " needUsbUpdate : " + needUsbUpdate)
                        if (!needUsbUpdate) {
                            loadSetupFinalizationFragment()
                            mBleManager?.sendKeyBabyphoneRequest()
                        }
                    }
                }

                else -> {
                    if (pairingResponse.scan_result != null && mFragment is FragmentSetupWifiScan) {
                        messageLog.error("RESEAU WIFI RECU")
                        val listscan = pairingResponse.scan_result
                        (mFragment as FragmentSetupWifiScan).updateRecyclerView(listscan)
                    }
                }
            }
        }
    }

    /**
     * Only events with state 0 are treated as a timeout, reported as error code 15 through the
     * same reset path as device errors.
     */
    @Subscribe
    fun onTimeOut(event: MessageEvent) {
        if (event.state == 0) {
            showError(15)
        }
    }


    /**
     * Resets everything back to the intro before showing the alert, so the user always retries
     * from the first step. Only the alert is posted to the UI thread. A null code is concatenated
     * as the text "null".
     */
    private fun showError(code: Int?) {
        MyMaterialAlertDialog.customDismiss(this)
        mBleManager?.reinitialize()
        loadIntroFragment()
        runOnUiThread {

            MyCustomAlert(this)
                    .icon(R.drawable.ic_bluetooth)
                    .title(getString(R.string.error_occured))
                    .content(getString(R.string.error_occured_retry) + "\nError code : " + code)
                    .hideBouton(true)
                    .show()
        }
    }


    /**
     * Yes resets the BLE link and returns to the intro; No and the neutral button leave the
     * current step as it is.
     */
    private fun displayCancelDialog() {
        MyMaterialAlertDialog.newInstance(this, getString(R.string.action_cancel), getString(R.string.dialog_cancel_pairing_content),
                getString(R.string.action_yes), getString(R.string.action_no), null, true).setOnButtonClickedListener(object : MyMaterialAlertDialog.OnButtonClicked {

            override fun onPositiveButtonClicked(dialog: MaterialDialog, which: DialogAction) {
                mBleManager?.reinitialize()
                loadIntroFragment()
            }

            override fun onNegativeButtonClicked(dialog: MaterialDialog, which: DialogAction) {

            }

            override fun onNeutralButtonClicked(dialog: MaterialDialog, which: DialogAction) {

            }
        })
    }

    /**
     * Help goes back to a fresh intro, and the pairing step asks for confirmation only while
     * mPairing is true. Finalization swallows the press, and the Wi-Fi scan always asks for
     * confirmation. Anything else uses the default behaviour, which pops a pushed step or closes
     * the activity.
     */
    override fun onBackPressed() {


        if (mFragment is FragmentSetupHelp) {
            mFragment = FragmentSetupIntro()
            beginFragmentTransaction()
        } else if (mFragment is FragmentSetupPairing && mPairing) {
            displayCancelDialog()
        } else if (mFragment is FragmentSetupFinalization) {
            return
        } else if (mFragment is FragmentSetupWifiScan) {
            displayCancelDialog()
        } else {
            super.onBackPressed()
        }


    }

    /**
     * Result code 123 tells the caller that setup reached the end, after the BLE link has been
     * reset.
     */
    private fun stopSetup() {
        MyMaterialAlertDialog.customDismiss(this)
        mBleManager?.reinitialize()

        setResult(123)
        finish()
    }

    /**
     * References are dropped and EventBus is unregistered so that later timeout events do not
     * reach a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mBleManager = null
        mFragment = null
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

    }


    /**
     * Asks Play services whether location settings allow a high-accuracy request, with a 10 s
     * interval and a 5 s fastest interval. setAlwaysShow forces the settings dialog to appear.
     * Only RESOLUTION_REQUIRED shows a system dialog, with request code 123. SUCCESS is only
     * logged and other statuses are ignored.
     */
    internal fun displayLocationSettingsRequest(context: Context) {
        val googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = (10000).toLong()
        locationRequest.fastestInterval = (5000).toLong()
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {

            override fun onResult(result: LocationSettingsResult) {
                val status = result.status
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> Log.i("", "All location settings are satisfied.")

                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.i("", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ")
                        try {
                            // Show the dialog by calling startResolutionForResult()
                            status.startResolutionForResult(this@ActivityNewSetup, 123)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }


        })
    }

    /**
     * The result is always true, because the permission request finishes asynchronously in the
     * listener. Pairing only starts from onBothActivated, after all three permissions are granted,
     * the device supports Bluetooth LE, and Bluetooth and location are both on.
     */
    private fun askPermissionsToStartPairing(): Boolean {

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        if (!report.areAllPermissionsGranted()) {
                            runOnUiThread { Snackbar.make(findViewById<FrameLayout>(R.id.ly_main), "All permissions are not granted.", Snackbar.LENGTH_LONG).show() }
                        } else {

                            if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                // The listener must be set before isBluetoothAndGpsActivated is
                                // called, because that call reports its outcome through these
                                // three callbacks.
                                mBleManager?.withGpsBleActivatedListener(object : BleManager.OnGpsBleActivatedListener {
                                    override fun onGPSnotActivated() {

                                        displayLocationSettingsRequest(applicationContext)
                                    }

                                    override fun onBLEnotActivated() {
                                        MyCustomAlert()
                                                .build(this@ActivityNewSetup)
                                                .title(getString(R.string.ble_activation))
                                                .content(getString(R.string.ble_activation_content))
                                                .icon(R.drawable.ic_bluetooth_black_24dp)
                                                .boutonPositiveText(getString(R.string.action_yes))
                                                .boutonNegativeText(getString(R.string.action_no))
                                                .setOnActionListener(object : MyCustomAlert.OnActionListener {
                                                    override fun onPositiveAction(dialog: Dialog?) {
                                                        // This only switches Bluetooth on. Nothing here
                                                        // resumes the setup, so the intro button has to be
                                                        // tapped again to reach pairing.
                                                        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

                                                        if (!mBluetoothAdapter!!.isEnabled) {
                                                            messageLog.error("mBluetoothAdapter.isEnabled ")
                                                            mBluetoothAdapter.enable()
                                                        }

                                                    }

                                                    override fun onDismiss() {

                                                    }

                                                    override fun onNegativeAction(dialog: Dialog?) {

                                                    }

                                                }).show()
                                    }

                                    override fun onBothActivated() {
                                        loadPairingFragment()
                                    }


                                })
                                mBleManager?.isBluetoothAndGpsActivated()

                            } else {
                                runOnUiThread { Snackbar.make(findViewById<FrameLayout>(R.id.ly_main), getString(R.string.ble_not_detected), Snackbar.LENGTH_LONG).show() }

                            }
                        }

                    }

                    // No rationale is shown; the request simply goes on so the system prompt can
                    // appear.
                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {

                        messageLog.error("onPermissionRationaleShouldBeShown")
                        token.continuePermissionRequest()

                    }
                }).check()

        return true
    }
}
