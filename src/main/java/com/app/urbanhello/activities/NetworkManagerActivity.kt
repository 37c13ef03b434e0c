/*
 * Lists the Wi-Fi networks saved on a Bluetooth LE device and lets the user change a network's
 * password or delete it. On resume the activity registers on EventBus and starts BLE. BleEvent
 * callbacks then connect to the first discovered device, discover its GATT services and send the
 * list request held in cmd. Each string message from the device is parsed with Gson into
 * NetworkManager and rebuilt into the RecyclerView through initRv and updateRv. Tapping a row
 * opens a dialog whose save and remove actions send further JSON commands, and onStop and
 * onDestroy reset the BleManager.
 */
package com.app.urbanhello.activities

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.CompoundButton
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.adapters.WifiHotspotItem
import com.app.urbanhello.events.BleEvent
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.managers.BleManager
import com.app.urbanhello.models.WifiHotspot
import com.google.gson.Gson
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.greenrobot.eventbus.Subscribe

class NetworkManagerActivity : RActivity() {

    /**
     * JSON request sent by onBleEvent when the event state is 4; the reply arrives through
     * onMessageStringReceived.
     */
    private var cmd = "{\"network_manager\":0}"

    /**
     * Filled only by the message listener, so it stays null until the device has answered at least
     * once.
     */
    private var mWifiHotspotList: ArrayList<WifiHotspot>? = null
    internal var bleManager: BleManager? = null
    private var layoutManager: LinearLayoutManager? = null

    // RecyclerView
    private var mFastAdapter: FastItemAdapter<WifiHotspotItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_manager)

        // getInstance takes both the activity and the application context.
        bleManager = BleManager.getInstance(this, applicationContext)
        bleManager?.setOnBLEListener(object : BleManager.OnBLEListener {
            override fun onStatusChanged(status: Int) {}

            // The device answers the list request and each edit with its saved networks
            override fun onMessageStringReceived(message: String) {
                // Gson maps the reply onto NetworkManager, and each entry's field a becomes a
                // hotspot's mName. A reply without a network_manager array makes the !! throw.
                mWifiHotspotList = ArrayList(Gson().fromJson(message, NetworkManager::class.java).network_manager!!.map { WifiHotspot().apply { mName = it.a } })
                // runOnUiThread keeps the view work on the main thread, whichever thread the
                // listener is called on.
                runOnUiThread { initRv() }
            }
        })

        setColor(R.id.ly_network_manager_top_bar)
    }

    override fun onResume() {
        super.onResume()
        messageLog!!.error("onResume")

        // Register EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // BLE is started only when both Bluetooth and location are on.
        if (bleManager?.isBluetoothAndGpsActivated()!!) {
            bleManager?.initBle()
        }
    }

    /*****************************************************************************************
     * UI SETUP AND UPDATE
     */

    /**
     * Show the wifi list
     */
    fun initRv() {
        // A new adapter is built on every reply, so each answer replaces the shown list instead of
        // appending to it.
        mFastAdapter = FastItemAdapter()
        layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_network).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rv_network).adapter = mFastAdapter

        mFastAdapter?.withOnClickListener(OnClickListener<WifiHotspotItem> { v, adapter, item, position ->
            materialDialog = MaterialDialog.Builder(this)
                    .title(getString(R.string.wifi_network_settings))
                    .content(getString(R.string.modify_pwd_wifi))
                    .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .checkBoxPrompt(getString(R.string.show_password), false, CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                        if (materialDialog == null || materialDialog!!.inputEditText == null) return@OnCheckedChangeListener
                        // Switching the transformation method shows or masks the typed password
                        // without changing the text itself.
                        if (isChecked) {
                            materialDialog!!.inputEditText!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                        } else {
                            materialDialog!!.inputEditText!!.transformationMethod = PasswordTransformationMethod.getInstance()
                        }
                    })
                    .input(getString(R.string.new_pwd), "", MaterialDialog.InputCallback { dialog, input -> })
                    .positiveText(getString(R.string.action_save))
                    .onPositive { dialog, which ->
                        val cmd = "{\"modif_network\":{\"network\":" + JSONObject.quote(item.getmCurrentWifi().name) + ",\"set_password\":" + JSONObject.quote(dialog.inputEditText?.text.toString()) + "}}"
                        // The command holds the password, so only the network is logged
                        messageLog!!.error("cmd : modif_network " + item.getmCurrentWifi().name)
                        bleManager?.sendMessage(cmd)
                    }
                    .negativeColor(ContextCompat.getColor(this@NetworkManagerActivity, R.color.material_color_red_200))
                    .negativeText(getString(R.string.rmv_wifi))
                    .onNegative { dialog, which ->
                        MaterialDialog.Builder(this@NetworkManagerActivity)
                                .content(getString(R.string.rmv_question_wifi))
                                .negativeColor(ContextCompat.getColor(getApplicationContext(), R.color.material_color_red_200))
                                .negativeText(getString(R.string.action_no))
                                .positiveText(getString(R.string.action_yes))
                                .onPositive { dialog, which ->
                                    bleManager?.sendMessage("{\"delete_network\":" + JSONObject.quote(item.getmCurrentWifi().name) + "}")
                                }.show()
                    }
                    .show()
            // Returning true marks the click as handled.
            true
        })
        updateRv()
    }

    fun updateRv() {
        // Nothing is drawn before the first reply has arrived.
        if (mWifiHotspotList == null) {
            messageLog!!.error("mWifiHotspotList == null")
            return
        }
        for (wifiHotspot in mWifiHotspotList ?: emptyList<WifiHotspot>()) {
            // Add to list
            messageLog!!.error("adding wifihotspot to rv")
            mFastAdapter?.add(WifiHotspotItem(wifiHotspot, this))

            // Add dividers
            findViewById<RecyclerView>(R.id.rv_network).addItemDecoration(DividerItemDecoration(findViewById<RecyclerView>(R.id.rv_network).context,
                    layoutManager!!.orientation))
        }
    }

    /*****************************************************************************************
     * EVENTS METHODS
     */

    // Connects to the first device found, as the setup does, then asks for its saved networks
    @Subscribe
    fun onBleEvent(event: BleEvent) {
        when (event.eventState) {
            // The isEmpty check guards the index, and only the first device in the event is used.
            BleEvent.BLE_EVENT_REMI_DISCOVERED -> if (!event.bluetoothDevices.isEmpty()) bleManager?.connectToDevice(event.bluetoothDevices[0].bluetoothDevice)
            // States 6 and 4 are bare numbers here. State 6 starts GATT service discovery, and
            // state 4 sends the list request.
            6 -> bleManager?.gattDiscoverServices()
            4 -> bleManager?.sendMessage(cmd)
        }
    }

    @Subscribe
    fun onEventMessage(messageEvent: MessageEvent) {
        when (messageEvent.state) {
            // These two states are only logged. The logged names mention Bluetooth and GPS
            // activation.
            15 -> {
                messageLog!!.error("LOAD_PROGRESS_DIALOG_ACTIVATE_BLUETOOTH")
            }
            16 -> {
                messageLog!!.error("LOAD_PROGRESS_DIALOG_ACTIVATE_GPS")
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // The BLE session is reset and EventBus is left here, and onResume registers again and
        // restarts BLE if both radios are on.
        bleManager?.reinitialize()

        // Unregister EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Callbacks are removed before the final reset, so no listener call reaches a destroyed
        // activity.
        bleManager?.removeCallbacks()
        bleManager?.reinitialize()
    }

    /*****************************************************************************************
     * INTERNAL CLASS
     */

    class NetworkManager {
        /**
         * Gson matches fields by name, so this keeps -1 when the reply has no network_mgr_status
         * key.
         */
        var network_mgr_status = -1
        /**
         * Holds one Network per entry of the reply's network_manager array.
         */
        var network_manager: ArrayList<Network>? = null

        class Network {
            var a: String? = null
        }
    }
}
