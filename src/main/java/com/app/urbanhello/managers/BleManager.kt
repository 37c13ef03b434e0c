/*
 * Manages the phone side of a Bluetooth Low Energy link to a REMI device. It checks that Bluetooth
 * and high-accuracy location are on, asks for permissions through Dexter, and scans for devices
 * whose address contains one of two prefixes. It then connects over GATT and exchanges JSON
 * strings through one characteristic. Outgoing strings are framed with a 2-byte type and a
 * little-endian 2-byte length, then written in chunks of at most 20 bytes, with each next chunk
 * sent from onCharacteristicWrite, while incoming notifications are reassembled by getMessage
 * until the declared length is reached. All state lives in one shared instance, and the code needs
 * this order: a scan via initBle or initScan, connectToDevice, gattDiscoverServices after the
 * connected event, then the send methods. Results go out both as EventBus events and through the
 * optional listeners.
 */
package com.app.urbanhello.managers

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.util.Log

import com.app.urbanhello.events.BleEvent
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.models.MyBluetoothDevice
import com.app.urbanhello.models.ParseTokenResponse
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MessageLog
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.parse.ParseUser

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

/**
 * The activity is used for Dexter permission requests and the pre-Lollipop UI-thread hop; the
 * context supplies the Bluetooth and location system services.
 */
class BleManager(internal val mActivity: Activity?, private val mContext: Context) {

    /**
     * REMI characteristic found by checkRemiInfo; it stays null until services are discovered or
     * after reinitialize, and no chunk is written while it is null.
     */
    private var mCharac: BluetoothGattCharacteristic? = null
    /**
     * Single GATT connection; connectToDevice opens one only while this is null, so reinitialize
     * has to close and clear it before another device can be connected.
     */
    private var mBluetoothGatt: BluetoothGatt? = null
    private var mLeScanCallback: BluetoothAdapter.LeScanCallback? = null
    private var mGson: Gson? = null
    /**
     * Framed outgoing packet built by initFinalPackage and read by sendPackets from mIndex
     * onwards.
     */
    private var mFinalPackage: ByteArray? = null
    private var mDeviceConnected: BluetoothDevice? = null
    private var mBLEListener: OnBLEListener? = null
    private var mOnGpsBleActivatedListener: OnGpsBleActivatedListener? = null
    /**
     * Scan duration in milliseconds; scanLeDevice sets it to 5000 when the current user has debug
     * set.
     */
    private var SCANTIME = 30000 // millis
    /**
     * Count of payload bytes received so far for the incoming message; 0 means the next
     * notification starts a new message with its 4-byte header.
     */
    private var mIndexRes: Int = 0
    /**
     * Payload length declared in the header of the message being received.
     */
    private var mSizeRes: Short = 0
    /**
     * Addresses are matched with contains, so either prefix may appear anywhere in the address
     * string.
     */
    private val REMI_MAC_ADRESS = "7D:14:8C"
    private val REMI_MAC_ADRESS2 = "8C:14:7D"
    /**
     * Incoming payload text accumulated across notifications until mIndexRes reaches mSizeRes.
     */
    private var mPayLoad = ""
    private var isScanWifiDone: Boolean = false

    private var mScanCallback: ScanCallback? = null
    private var mBluetoothScanner: BluetoothLeScanner? = null
    private var settings: ScanSettings? = null
    private var filters: MutableList<ScanFilter>? = null

    private var mBluetoothAdapter: BluetoothAdapter? = null

    internal var messageLog: MessageLog? = null

    /**
     * Devices found in the current scan; initScan and reinitialize empty it, and the scan
     * callbacks add each matching device once.
     */
    internal var mDeviceList: ArrayList<MyBluetoothDevice>? = null

    /**
     * GATT events drive the link: connection changes post 6 or 7, discovery posts 4 or 5, each
     * write completion sends the next chunk, and each notification feeds getMessage.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            messageLog!!.error("onMtuChanged status $status")
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
            super.onReliableWriteCompleted(gatt, status)
            messageLog!!.error("onReliableWriteCompleted status $status")
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.e("gattCallback", "STATE_CONNECTED")

                    // Only filled when no handle is stored, so a handle already kept from
                    // connectToDevice is not replaced.
                    if (mBluetoothGatt == null)
                        mBluetoothGatt = gatt

                    // Status 6 is posted for connected and 7 for disconnected, both to EventBus
                    // and the listener; services are not discovered here, so a caller has to call
                    // gattDiscoverServices.
                    sendBleEvent(6)

                    if (mBLEListener != null)
                        mBLEListener?.onStatusChanged(6)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.e("gattCallback", "STATE_DISCONNECTED")
                    sendBleEvent(7)

                    if (mBLEListener != null)
                        mBLEListener?.onStatusChanged(7)
                }
                else -> Log.e("gattCallback", "STATE_OTHER")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val services = gatt.services

            messageLog!!.error("onServicesDiscovered")

            // checkRemiInfo sets mCharac when the expected service and characteristic exist; a
            // value left from an earlier discovery also counts here, since only reinitialize
            // clears it.
            checkRemiInfo(services)

            if (mCharac != null) {
                if (mBLEListener != null)
                    mBLEListener?.onStatusChanged(4)

                sendBleEvent(4)
            } else {
                // Status 5 means no REMI characteristic; unlike status 4, the listener is not
                // told.
                sendBleEvent(5)

            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            val valstr = String(characteristic.value)

            // Writes are chained, so each acknowledged chunk triggers the next; once mIndex
            // reaches the packet end the cursor resets and status 3 is posted. For a 45-byte
            // packet this writes 20, 20, then 5 bytes and posts 3 on the third callback.
            if (mIndex < mFinalPackage!!.size) {

                sendPackets()

            } else {
                mIndex = 0
                sendBleEvent(3)

            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)

            // Every notification goes to getMessage, which relies on them arriving in order to
            // rebuild the message.
            getMessage(characteristic.value)
        }
    }

    companion object {
        private var _instance: BleManager? = null
        val TAG = "BleManager"

        /**
         * Lazy singleton: the activity and context from the first call are kept, and arguments of
         * later calls are ignored.
         */
        fun getInstance(activity: Activity, context: Context): BleManager {
            if (_instance == null)
                _instance = BleManager(activity, context)

            return _instance!!
        }
    }

    /**
     * Cursor into mFinalPackage for the next byte to send; the send methods reset it to 0 before
     * framing a new message.
     */
    private var mIndex = 0
    private var mHandler: Handler? = null
    init {
        // Setup needs a non-null activity and BLE support; otherwise messageLog, mDeviceList,
        // mHandler and the adapter stay null, and the methods that use messageLog with !! require
        // this branch to have run.
        if (mActivity != null && mContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (mBluetoothAdapter == null) {

                val mBluetoothManager = mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

                mBluetoothAdapter = mBluetoothManager.adapter
                messageLog = MessageLog(TAG)
                mDeviceList = ArrayList<MyBluetoothDevice>()
                mHandler = Handler()
                mIndex = 0

            }
        }
    }


    /**
     * Drops the connection and all per-message state so connectToDevice can open a fresh GATT
     * connection; scanner, scan callback and listeners are kept.
     */
    fun reinitialize() {

        if (mBluetoothGatt != null) {
            mBluetoothGatt?.close()
            mBluetoothGatt = null
        }

        mPayLoad = ""
        mCharac = null
        mIndex = 0
        mIndexRes = 0

        if (mDeviceList != null)
            mDeviceList!!.clear()
        else
            mDeviceList = ArrayList<MyBluetoothDevice>()

    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun getLocationMode(context: Context): Int {
        var locationMode = Settings.Secure.LOCATION_MODE_OFF
        // Settings.Secure.getInt without a default throws SettingNotFoundException when the
        // setting is missing.
        locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        return locationMode
    }

    /**
     * Check if the BLE and the GPS (high accuracy) are both activated,
     * otherwise post a MessageEvent and notify the listener
     *
     * @return true if both are activated
     */
    fun isBluetoothAndGpsActivated(): Boolean {
        // MessageEvent 16 is posted when location is not in high-accuracy mode and 15 when
        // Bluetooth is off or unavailable; nothing is posted when both are on.
        messageLog!!.error("isBluetoothAndGpsActivated")
        var gps_enabled = false
        val lm = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        try {
            // This provider check is only logged; gps_enabled is replaced below by the
            // location-mode test.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            messageLog!!.error("gps : " + gps_enabled)
        } catch (ex: Exception) {
        }

        var locationMode = Settings.Secure.LOCATION_MODE_OFF

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Below KitKat the mode stays LOCATION_MODE_OFF, so on those versions this method
            // never returns true.
            locationMode = getLocationMode(mContext)
        }

        gps_enabled = locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY

        // On Lollipop and later Bluetooth counts as on only when the adapter is enabled and also
        // provides an LE scanner.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter!!.bluetoothLeScanner != null && mBluetoothAdapter!!.isEnabled) {
            if (!gps_enabled) {
                EventBus.getDefault().post(MessageEvent(16))
                mOnGpsBleActivatedListener?.onGPSnotActivated()

                return false
            } else {
                mOnGpsBleActivatedListener?.onBothActivated()
                return true
            }
        } else if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled) {

            if (!gps_enabled) {
                EventBus.getDefault().post(MessageEvent(16))
                mOnGpsBleActivatedListener?.onGPSnotActivated()

                return false
            } else {
                mOnGpsBleActivatedListener?.onBothActivated()
                return true
            }
        } else {
            EventBus.getDefault().post(MessageEvent(15))
            mOnGpsBleActivatedListener?.onBLEnotActivated()

            return false
        }
    }


    /**
     * Initialise the Bluetooth scanner and start the scan
     */
    fun initScan() {
        messageLog!!.error("initScan")

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messageLog!!.error("initBle > 21")
            // The scanner is fetched once; on later calls any scan running with the stored
            // callback is stopped and its pending batched results flushed before scanning again.
            if (mBluetoothScanner == null) {
                mBluetoothScanner = mBluetoothAdapter!!.bluetoothLeScanner
            } else if (mBluetoothScanner != null && mScanCallback != null) {
                mBluetoothScanner?.stopScan(mScanCallback)
                mBluetoothScanner?.flushPendingScanResults(mScanCallback!!)
            }


            // Low-power mode and an empty filter list are built once and reused; with no filters
            // every advertiser is reported and the callback filters by address.
            if (settings == null) {
                settings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build()
            }

            if (filters == null) {
                filters = ArrayList()
            }
        } else {
            messageLog!!.error("initBle < 21")
            // Below Lollipop the adapter is fetched again, since scanLeDevice(false) clears it on
            // those versions.
            val mBluetoothManager = mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = mBluetoothManager.adapter
        }
        // The list is emptied so each scan reports only devices seen during it.
        mDeviceList!!.clear()
        scanLeDevice(true)
    }


    /**
     * Initialisation de la partie bluetooth
     * asks the permissions, then starts the scan
     */
    fun initBle() {
        // Permissions are requested asynchronously, so the scan starts later from the Dexter
        // listener and only if all three are granted.
        initBleAskPermission(true)

        messageLog!!.error("BLEMANGER INDEX : " + this)
    }

    internal fun remiDiscovered() {
        // Stops the scan and posts event state 10 with the whole device list; outside debug mode
        // this runs on the first matching device.
        scanLeDevice(false)

        var event: BleEvent = BleEvent()
        event.eventState = 10
        event.setBluetoothDevices(mDeviceList)

        EventBus.getDefault().post(event)
    }


    /**
     * Scan BLE devices
     *
     * @param enable
     * true starts the scan
     * false stops it
     */
    fun scanLeDevice(enable: Boolean) {

        // The current Parse user is cast to User, so a logged-in user of that class is needed here
        // and in the callbacks below. Debug users get a 5000 ms scan that collects every match and
        // posts the list when the timer fires.
        val debug = (ParseUser.getCurrentUser() as User).debug
        if (debug)
            SCANTIME = 5000

        if (enable) {
            messageLog!!.error("scanLeDevice")

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                var myBleDevice: MyBluetoothDevice? = null
                var deviceFound = false

                // The callback is built once and reused by later scans until removeCallbacks
                // clears it; deviceFound and myBleDevice are captured locals shared by all its
                // results.
                if (mScanCallback == null) {
                    mScanCallback = object : ScanCallback() {
                        override fun onScanResult(callbackType: Int, result: ScanResult?) {

                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                deviceFound = false

                                if (result != null && result.device != null && result.device.address != null) {
                                    myBleDevice = MyBluetoothDevice(result.device, result.device.name)
                                    // Every stored device is named REMI whatever name it
                                    // advertises.
                                    myBleDevice?.deviceName = "REMI"

                                    if (mDeviceList!!.size > 0) {
                                        for (i in 0 until mDeviceList!!.size) {
                                            // Duplicates are detected with
                                            // MyBluetoothDevice.equals against each stored entry.
                                            if (mDeviceList?.get(i) != null && myBleDevice!!.equals(mDeviceList?.get(i))) {
                                                deviceFound = true
                                            }
                                        }

                                        // Only addresses containing either prefix are added;
                                        // outside debug mode the first new match stops the scan
                                        // and posts the list at once.
                                        if (myBleDevice != null && !deviceFound && (result.device.address.contains(REMI_MAC_ADRESS) || result.device.address.contains(REMI_MAC_ADRESS2))) {
                                            mDeviceList?.add(myBleDevice!!)
                                            if (!(ParseUser.getCurrentUser() as User).debug) {
                                                remiDiscovered()
                                            }
                                        }
                                    } else {
                                        // With an empty list there is nothing to compare against,
                                        // so the first prefix match is added directly.
                                        if (myBleDevice != null && (result.device.address.contains(REMI_MAC_ADRESS) || result.device.address.contains(REMI_MAC_ADRESS2))) {

                                            mDeviceList?.add(myBleDevice!!)

                                            if (!(ParseUser.getCurrentUser() as User).debug) {
                                                remiDiscovered()
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        override fun onScanFailed(errorCode: Int) {
                            Log.e("Scan Failed", "Error Code: $errorCode")
                        }

                        override fun onBatchScanResults(results: MutableList<ScanResult>) {}
                    }
                }
            }

            // Stops scanning after SCANTIME milliseconds.
            mHandler?.postDelayed({
                // Runs SCANTIME ms after each enabling call, even if remiDiscovered already
                // stopped the scan; on Lollipop and later with debug set, this is where the
                // collected list is posted.
                if (enable) {
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        messageLog!!.error("Recherche terminée. < 21")
                        if (mBluetoothAdapter != null && !mBluetoothAdapter!!.isEnabled) {
                            mBluetoothAdapter?.stopLeScan(mLeScanCallback)

                            if ((ParseUser.getCurrentUser() as User).debug)
                                remiDiscovered()
                        }
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        if (mBluetoothScanner != null && mBluetoothAdapter!!.isEnabled) {
                            mBluetoothScanner?.stopScan(mScanCallback)

                            if ((ParseUser.getCurrentUser() as User).debug)
                                remiDiscovered()
                        }

                        messageLog?.error("Recherche terminée. > 21")
                    }
                }
            }, SCANTIME.toLong())

            // Below Lollipop the legacy callback is created and the scan started only when no
            // callback is stored, so a second enabling call while one exists starts nothing.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mLeScanCallback == null) {
                    messageLog!!.error("Recherche commencée < 21 ")
                    mLeScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
                        messageLog?.error("mLeScanCallback")

                        // On this path a device without a name is skipped, and remiDiscovered runs
                        // for every new match whatever the debug flag.
                        mActivity?.runOnUiThread {
                            // Only a REMI address not listed yet is added, as on Lollipop and later.
                            if (device != null && device.name != null && (device.address.contains(REMI_MAC_ADRESS) || device.address.contains(REMI_MAC_ADRESS2))
                                    && mDeviceList?.contains(MyBluetoothDevice(device, device.name)) == false) {
                                mDeviceList?.add(MyBluetoothDevice(device, device.name))

                                remiDiscovered()
                            }
                        }
                    }

                    mBluetoothAdapter!!.startLeScan(mLeScanCallback)
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                messageLog!!.error("Recherche commencée > 21 ")
                // The scanner exists only after initScan, so enabling before initScan starts
                // nothing here. Stopping first avoids starting twice with the same callback, which
                // Android rejects.
                if (mBluetoothScanner != null) {
                    mBluetoothScanner?.stopScan(mScanCallback)
                    mBluetoothScanner?.startScan(filters, settings, mScanCallback)
                }
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mLeScanCallback != null) {
                    // With the adapter cleared on these versions, the next scan depends on
                    // initScan fetching it again.
                    mBluetoothAdapter?.stopLeScan(mLeScanCallback)
                    mLeScanCallback = null
                    mBluetoothAdapter = null
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothScanner != null) {
                    // Only the scan stops; the callback object is kept for reuse.
                    mBluetoothScanner?.stopScan(mScanCallback)
                }
            }
        }
    }

    /**
     * Stop the scan
     */
    fun stopScan() {
        // On Lollipop and later this matches scanLeDevice(false); below it the legacy scan is
        // stopped only while the adapter reports disabled, and callback and adapter are kept.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter!!.isEnabled) {
                mBluetoothAdapter?.stopLeScan(mLeScanCallback)
            }
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothScanner != null) {
                mBluetoothScanner?.stopScan(mScanCallback)
            }
        }
    }

    fun gattDiscoverServices() {
        // Needs the GATT handle from connectToDevice, so call it after status 6; results arrive in
        // onServicesDiscovered.
        mBluetoothGatt?.discoverServices()
    }


    /**
     * Connect to BLE
     *
     * @param device
     * the BLE device to connect to
     */
    fun connectToDevice(device: BluetoothDevice) {
        // The device is recorded even when a connection already exists, and then no new one is
        // opened; autoConnect false makes a direct connection attempt.
        mDeviceConnected = device
        if (mBluetoothGatt == null)
            mBluetoothGatt = device.connectGatt(mContext, false, gattCallback)
    }


    /**
     * Look if the bluetooth gatt services is the Remi one
     */
    private fun checkRemiInfo(services: List<BluetoothGattService>) {
        var chars: MutableList<BluetoothGattCharacteristic>?

        for (service in services) {
            // UUIDs are compared as uppercase strings; if several characteristics match, the last
            // one is kept and has notifications enabled locally.
            if (service.uuid.toString().toUpperCase() == "59D5FA00-4EE1-524B-33D5-F00FD858C4F2") {
                chars = service.characteristics
                for (characteristic in chars) {
                    if (characteristic.uuid.toString().toUpperCase() == "59D5FA01-4EE1-524B-33D5-F00FD858C4F2") {
                        mCharac = characteristic
                        mBluetoothGatt?.setCharacteristicNotification(mCharac, true)
                    }
                }
            }
        }
    }

    /**
     * Read the type of the receive packet
     *
     * @param message
     * receive packet
     */
    private fun getType(message: ByteArray) {
        // Reads bytes 0 and 1 of the header as a big-endian short; the message needs at least 2
        // bytes.
        var bb = ByteBuffer.allocate(2)
        bb.put(message[0])
        bb.put(message[1])
        bb.getShort(0)
    }

    /**
     * Get the total size of the payload
     *
     * @param message
     * receive packet
     * @return size of the payload
     */
    private fun getPayloadSize(message: ByteArray): Short {
        var bb = ByteBuffer.allocate(2)
        // Example: bytes 2 and 3 of 0x05 and 0x01 give 0x0105, that is 261 payload bytes.
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.put(message[2])
        bb.put(message[3])
        return bb.getShort(0)
    }

    /**
     * Get the message
     *
     * @param message
     * La suite du packet
     */
    private fun getMessage(message: ByteArray) {
        var i = 0
        var j = 0
        val messageTmp: ByteArray

        //We are at the beginning
        if (mIndexRes == 0) {
            // The first notification of a message carries the header, so the size is read from it
            // and copying starts at index 4.
            mPayLoad = ""
            getType(message)
            mSizeRes = getPayloadSize(message)
            i = 4 // On incrémente de 4 car [0]*2 + [2]*2 [0] pour le type [2] pour la taille

        }

        // Only bytes after the header are copied and counted in mIndexRes. Example: declared size
        // 30, a 20-byte first notification adds 16, a 14-byte second one brings the count to 30
        // and completes the message.
        messageTmp = ByteArray(message.size - i)
        for (index in i until message.size) {
            messageTmp[j] = message[index]
            j++
            mIndexRes++
        }

        // Each chunk is decoded to text on its own and appended.
        val str = String(messageTmp)
        mPayLoad += str

        // On revérifie la fin du pakcet pour savoir si son traitement est terminée
        if (mIndexRes == mSizeRes.toInt()) {
            //Fin du traitement
            mIndexRes = 0
            mSizeRes = 0

            // The finished text is posted as a BleEvent payload and passed to the listener;
            // mPayLoad is cleared only when the next message starts.
            val event = BleEvent()
            event.setPayload(mPayLoad)

            EventBus.getDefault().post(event)

            if (mBLEListener != null)
                mBLEListener?.onMessageStringReceived(mPayLoad)

        }
    }

    /**
     * Init final packet
     *
     * @param message
     * Packet to send
     */
    private fun initFinalPackage(message: String) {
        // Length is the UTF-8 byte count, not the character count, converted to a Short.
        val byteMesLen = message.toByteArray().size.toShort()

        val byteOutputStream = ByteArrayOutputStream()
        var byteType: ByteArray? = null
        var bytePaySize: ByteArray? = null
        var bytePay: ByteArray? = null

        // Packet type: 0
        byteType = ByteBuffer.allocate(2).putShort(0).array()

        // On extrait sa taille
        bytePaySize = ByteBuffer.allocate(2).putShort(byteMesLen).array()

        // Payload bytes
        bytePay = message.toByteArray()

        // On reverse la taille du payload
        var middle = bytePaySize.size - 1
        // Swaps the two big-endian length bytes into little-endian order, matching getPayloadSize.
        // Example: {"status":0} is 12 bytes, so the header is 00 00 0C 00 and the packet 16 bytes.
        for (i in 0 until middle) {
            val tmp = bytePaySize[i]
            bytePaySize[i] = bytePaySize[middle]
            bytePaySize[middle] = tmp

            middle -= 1
        }

        try {
            // On construit le paquet
            byteOutputStream.write(byteType)
            byteOutputStream.write(bytePaySize)
            byteOutputStream.write(bytePay)
        } catch (e: IOException) {
            messageLog!!.error("EXCEPTION" + e.message)
        }

        // Replaces any earlier packet; sendPackets sends it from the start only when mIndex is 0.
        mFinalPackage = byteOutputStream.toByteArray()
    }

    private fun initByteArray(a: ByteArray): ByteArray {
        for (i in a.indices) {
            a[i] = 0
        }
        return a
    }

    /**
     * Writes one chunk starting at mIndex; a full 20-byte chunk is written and the method returns,
     * leaving the rest to onCharacteristicWrite. The buffer is new on each call and sized 20
     * unless the whole packet is shorter, so for 45 bytes the third write holds 5 data bytes and
     * 15 zeros.
     */
    private fun sendPackets() {
        // On envoit 20 Byte maximum au BLE
        var i = 0
        var btemp = if (mFinalPackage!!.size < 20)
            initByteArray(ByteArray(mFinalPackage!!.size))
        else
            initByteArray(ByteArray(20))

        while (mIndex < mFinalPackage!!.size) {
            // On remplit le tableau de 20 Bytes max
            if (i < 20 && mIndex < mFinalPackage!!.size)
                btemp[i] = mFinalPackage!![mIndex]

            i++
            mIndex++

            if (i == 20 && mCharac != null) {
                messageLog!!.error("btemp : $btemp")
                mCharac?.value = btemp
                mBluetoothGatt?.writeCharacteristic(mCharac)
                return
            }
            // Without a characteristic the loop still moves mIndex to the packet end and nothing
            // is written.
            if (mCharac == null) {
                messageLog!!.error("Charac null")
            }
        }
        // dernier packet qui est inférieur à 20 Byte
        if (i > 0) {
            if (mCharac != null) {
                messageLog!!.error("btemp : $btemp")
                mCharac?.value = btemp
                mBluetoothGatt?.writeCharacteristic(mCharac)
            }
        }
    }

    /**
     * Send message to the REMI
     *
     * @param message
     * String to send
     */
    fun sendMessage(message: String) {
        messageLog?.error("sendMessageBle : " + message.length + " chars")

        // Resets the cursor, frames the string and writes the first chunk; writing needs mCharac
        // from service discovery.
        mIndex = 0
        initFinalPackage(message)
        sendPackets()
    }

    /**
     * Send status
     *
     * @return
     */
    fun sendStatusMessage(): Boolean {
        // Always returns false; any reply comes back through getMessage.
        mIndex = 0
        sendMessage("{\"status\":0}")
        return false
    }

    /**
     * Send Token
     */
    fun sendToken(parseTokenResponse: ParseTokenResponse?) {
        messageLog!!.error("sendToken")

        val gson = Gson()
        var mPayload = ""

        mIndex = 0

        // Nothing is sent when offline or when the token is null or empty.
        if (!HelperMethods.isOnline(mContext)) {
            messageLog!!.error("no internet connection")
            return
        }

        if (parseTokenResponse != null && parseTokenResponse.sessionToken.length != 0) {
            val currentUser = ParseUser.getCurrentUser()
            // The current Parse user's objectId is set on the response before serializing, so a
            // logged-in user is required.
            parseTokenResponse.setObjectId(currentUser.objectId)

            // The payload is {"pairing": <Gson JSON of the response>}; the key is then renamed by
            // a text replace over the whole string, which changes every occurrence of
            // sessionToken.
            mPayload = "{\"pairing\":" + gson.toJson(parseTokenResponse) + "}"

            messageLog!!.error("message : pairing")

            // We send the token to the REMI
            mPayload = mPayload.replace("sessionToken", "session_token")
            sendMessage(mPayload)
        }
    }

    /**
     * Ask the REMI to scan the Wifi
     */
    fun startWifiScan() {
        mIndex = 0
        sendMessage("{\"scan\":0}")
        // The flag is set right after the first chunk is written, not when the scan reply arrives.
        isScanWifiDone = true
    }

    /**
     * Init the Bluetooth, but before we ask permission
     *
     */
    fun initBleAskPermission(startScan: Boolean) {
        messageLog!!.error("initBleAskPermission")
        // Dexter requests the three permissions, and the outcome arrives in onPermissionsChecked.
        Dexter.withActivity(mActivity)
                .withPermissions(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        messageLog!!.error("onPermissionsChecked")
                        // If any permission is denied, nothing further happens and no event is
                        // posted.
                        if (report.areAllPermissionsGranted()) {
                            if (startScan) {
                                initScan()
                            }
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        messageLog!!.error("onPermissionRationaleShouldBeShown")
                        // The request continues without showing an explanation first.
                        token.continuePermissionRequest()
                    }
                }).check()

    }

    /**
     * Posts a BleEvent carrying only the state code; this class uses 3 after a full send, 4 or 5
     * after discovery, and 6 or 7 for connection changes.
     */
    private fun sendBleEvent(status: Int) {
        val mEvent = BleEvent()
        mEvent.eventState = status
        EventBus.getDefault().post(mEvent)
    }

    /**
     * Envoi l'information pour déclancher la clef de la babyphone
     */
    fun sendKeyBabyphoneRequest() {
        sendMessage("{\"audio_call_pairing\":0}")
    }

    /**
     * Receives the three outcomes of isBluetoothAndGpsActivated.
     */
    interface OnGpsBleActivatedListener {
        fun onBLEnotActivated()
        fun onGPSnotActivated()
        fun onBothActivated()
    }

    fun withGpsBleActivatedListener(l: OnGpsBleActivatedListener) {
        this.mOnGpsBleActivatedListener = l
    }

    interface OnBLEListener {
        fun onStatusChanged(status: Int)
        fun onMessageStringReceived(message: String)
    }

    fun setOnBLEListener(l: OnBLEListener) {
        this.mBLEListener = l
    }

    /**
     * Clearing mScanCallback makes the next enabling scanLeDevice build a new scan callback; a
     * scan started with the old one is not stopped here.
     */
    fun removeCallbacks() {
        mScanCallback = null
        mBLEListener = null
        mOnGpsBleActivatedListener = null
    }
}
