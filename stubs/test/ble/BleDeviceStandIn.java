package ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.urbanhello.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the bedside device over Bluetooth LE (test-side), driving Robolectric's Bluetooth
 * shadows: it turns the phone's Bluetooth on, shows up in the LE scan with an address the app accepts, takes the GATT
 * connection, offers the setup service and characteristic, reassembles the app's frames and answers each by
 * notifications: status, Wi-Fi scan, credentials (creates its object on the backend), pairing token (checked on the
 * backend), audio key, saved networks and their edits.
 */
public class BleDeviceStandIn {
    static final UUID SERVICE = UUID.fromString("59D5FA00-4EE1-524B-33D5-F00FD858C4F2");
    static final UUID CHARACTERISTIC = UUID.fromString("59D5FA01-4EE1-524B-33D5-F00FD858C4F2");
    public static final String ADDRESS = "C0:8C:14:7D:00:01";

    /** Access points in range: SSID to passphrase ("" = open). */
    public final Map<String, String> inRange = new LinkedHashMap<>();
    /** Networks the device keeps: SSID to passphrase. */
    public final Map<String, String> saved = new LinkedHashMap<>();
    /** Every complete JSON frame received from the app. */
    public final List<String> received = new ArrayList<>();
    public int version = 153;
    public String objectId;
    public byte[] pairingKey;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** GATT callbacks come on a binder thread, as on a phone. */
    private final ScheduledExecutorService binder = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "binder");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int length;
    private BluetoothGatt gatt;
    private ScheduledFuture<?> advertising;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    public BleDeviceStandIn(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        advertise(shadowOf(adapter.getBluetoothLeScanner()), new ScanResult(device, null, -50, 0));
    }

    /** Switches the device off: nothing more comes from it. */
    public void off() {
        binder.shutdownNow();
    }

    /** Advertises twice a second until connected: each running scan hears it on the main thread. */
    private void advertise(ShadowBluetoothLeScanner scanner, ScanResult advertisement) {
        advertising = binder.scheduleWithFixedDelay(() -> main.post(() -> {
            for (ScanCallback scan : new ArrayList<>(scanner.getScanCallbacks()))
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }), 0, 500, TimeUnit.MILLISECONDS);
    }

    private void connected(BluetoothGatt gatt) {
        advertising.cancel(false);
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue();
                binder.execute(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    written(chunk);
                });
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
        });
        // the link comes up after 2.5 s (the app's pairing animation needs 2 s before any answer)
        binder.schedule(() -> shadow.notifyConnection(ADDRESS), 2500, TimeUnit.MILLISECONDS);
    }

    /** One write of the app: [type u16][len u16 LE][JSON], cut in 20-byte writes, the last one padded with zeros. */
    private void written(byte[] chunk) {
        int from = 0;
        if (frame.size() == 0 && length == 0) {
            length = (chunk[2] & 0xff) | (chunk[3] & 0xff) << 8;
            from = 4;
        }
        frame.write(chunk, from, Math.min(chunk.length - from, length - frame.size()));
        if (frame.size() < length) return;
        String json = new String(frame.toByteArray(), StandardCharsets.UTF_8);
        frame.reset();
        length = 0;
        received.add(json);
        answer(json);
    }

    private void answer(String json) {
        try {
            JSONObject in = new JSONObject(json);
            if (in.has("status")) {
                send("{\"success_code\":0,\"version\":" + version + "}");
            } else if (in.has("scan")) {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> ap : inRange.entrySet())
                    list.put(new JSONObject().put("a", 80 - 20 * list.length()).put("b", ap.getKey()).put("c", ap.getValue().isEmpty() ? 0 : 1));
                send(new JSONObject().put("success_code", 1).put("scan_result", list).toString());
            } else if (in.has("wlan_connection")) {
                JSONObject wlan = in.getJSONObject("wlan_connection");
                String ssid = wlan.getString("ssid"), passphrase = wlan.getString("passphrase");
                if (!inRange.containsKey(ssid)) {
                    send("{\"provisionning_status\":\"failed\",\"error_code\":4}");
                } else if (!inRange.get(ssid).equals(passphrase)) {
                    send("{\"provisionning_status\":\"failed\",\"error_code\":1}");
                } else {
                    saved.put(ssid, passphrase);
                    objectId = Backend.create("Remi", "{\"name\":\"Remi\"}").getString("objectId");
                    send("{\"success_code\":2,\"objectId\":\"" + objectId + "\"}");
                }
            } else if (in.has("pairing")) {
                JSONObject pairing = in.getJSONObject("pairing");
                boolean valid = sessionUser(pairing.getString("session_token")).equals(pairing.getString("objectId"));
                send(valid ? "{\"success_code\":3,\"provisionning_status\":\"success\"}" : "{\"provisionning_status\":\"failed\",\"error_code\":9}");
            } else if (in.has("audio_call_pairing")) {
                pairingKey = new byte[16];
                new Random().nextBytes(pairingKey);
                send("{\"pairing_key\":" + Arrays.toString(pairingKey) + "}");
            } else {
                if (in.has("modif_network")) {
                    JSONObject edit = in.getJSONObject("modif_network");
                    saved.put(edit.getString("network"), edit.getString("set_password"));
                }
                saved.remove(in.optString("delete_network"));
                JSONArray list = new JSONArray();
                for (String ssid : saved.keySet()) list.put(new JSONObject().put("a", ssid));
                send(new JSONObject().put("network_mgr_status", 0).put("network_manager", list).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The objectId of the user the session token belongs to, "" if the backend refuses it. */
    private static String sessionUser(String token) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Backend.URL + "users/me").openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "urbanhello");
        c.setRequestProperty("X-Parse-Client-Key", "urbanhello-client");
        c.setRequestProperty("X-Parse-Session-Token", token);
        if (c.getResponseCode() != 200) return "";
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("objectId");
    }

    /** One reply: [type 00 00][len u16 LE][JSON], notified in chunks of at most 20 bytes, no padding. */
    private void send(String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(payload.length & 0xff);
        out.write(payload.length >> 8);
        out.write(payload, 0, payload.length);
        byte[] bytes = out.toByteArray();
        for (int i = 0; i < bytes.length; i += 20) {
            // a copy of the characteristic, as the stack hands over, so the app's own writes keep their value
            BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(CHARACTERISTIC, characteristic.getProperties(), 0);
            notified.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            app.onCharacteristicChanged(gatt, notified);
        }
    }
}
