/*
 * Stand-in device for tests and the start example: the sonar's Bluetooth LE side. It drives
 * Robolectric's Bluetooth shadows as the real sonar would: it advertises the session service UUID
 * that BleDeviceProvider scans for, answers a GATT connection with that service (the indicated RX
 * characteristic with its configuration descriptor, and the TX characteristic), and once the phone
 * has switched indications on it indicates the sample lines it is given ("<time ms> <depth m>
 * <water temperature C> <battery %>", the lines the native engine stand-in reads), each at its time
 * counted from that moment, in pieces of at most 20 bytes. Everything runs on the main looper, so
 * a test moves it on with the looper's fake time.
 *
 * How a Robolectric test uses it:
 *   BleSonarDevice.enableBluetooth();   // phone side: BLE feature, location permission, adapter on
 *   BleSonarDevice sonar = new BleSonarDevice("00:11:22:33:44:55", "mayak-77", samples);
 *   sonar.startAdvertising();           // the device appears in searches ...
 *   ... start the session for sonar.uri(), shadowOf(getMainLooper()).idleFor(...) ...
 *   sonar.stopAdvertising();            // ... and goes from them 4 s later
 *   sonar.close();                      // drops its connection and answers no more
 */
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class BleSonarDevice implements Closeable {

    /** GattUuids.sessionServiceUuid, also the advertised UUID. */
    static final UUID SERVICE = UUID.fromString("812FDE53-3F62-4339-99D1-8299E6F70E12");
    /** GattUuids.rxCharacteristicUuid: the characteristic the phone receives on (BleDevice's rx). */
    static final UUID RX = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    /** GattUuids.txCharacteristicUuid: the characteristic the phone writes to (BleDevice's tx). */
    static final UUID TX = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    /** GattUuids.clientConfigDescriptorUuid. */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** BleDeviceProvider forgets a device 4 s after its last advertisement. */
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final long SUBSCRIPTION_CHECK_MS = 100;
    /** Payload of one indication at the default ATT MTU. */
    private static final int PIECE = 20;

    private final List<String> lines;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic rx;
    private final BluetoothGattDescriptor cccd;
    private final Runnable advertise = this::advertise;
    private boolean advertising;
    private boolean closed;

    public BleSonarDevice(String address, String name, InputStream samples) throws IOException {
        lines = WifiSonarDevice.readLines(samples);
        adapter = bluetoothAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_INDICATE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ
                | BluetoothGattDescriptor.PERMISSION_WRITE);
        rx.addDescriptor(cccd);
        service.addCharacteristic(rx);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The device id the app uses, "ble:<address>". */
    public String uri() {
        return "ble:" + device.getAddress();
    }

    /** Phone side: the BLE feature, the location permission BleDeviceProvider asks for, the adapter on. */
    public static void enableBluetooth() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(bluetoothAdapter()).setEnabled(true);
    }

    public void startAdvertising() {
        if (!advertising) {
            advertising = true;
            handler.post(advertise);
        }
    }

    public void stopAdvertising() {
        advertising = false;
        handler.removeCallbacks(advertise);
    }

    /** The device is gone: no advertising, its connection dropped, new ones not answered. */
    @Override
    public void close() {
        closed = true;
        stopAdvertising();
        handler.removeCallbacksAndMessages(null);
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts())
            if (shadowOf(gatt).isConnected())
                shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Delivers one advertisement to every running scan. */
    private void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            // Every advertisement reports a fixed RSSI of -50; from a real device the phone
            // measures this value, and it changes with the signal.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -50,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        handler.postDelayed(advertise, ADVERTISING_INTERVAL_MS);
    }

    /** One AD structure: length 17, type 7 (complete list of 128-bit UUIDs), the UUID little-endian. */
    private static byte[] advertisingData() {
        return ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 17).put((byte) 7)
                .putLong(SERVICE.getLeastSignificantBits())
                .putLong(SERVICE.getMostSignificantBits())
                .array();
    }

    /** Called for each connectGatt: the link comes up shortly after, with indications off. */
    private void accept(final BluetoothGatt gatt) {
        if (closed)
            return;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        cccd.setValue(new byte[] {0, 0});
        handler.post(() -> {
            if (!shadow.isClosed())
                shadow.notifyConnection(device.getAddress());
        });
        handler.post(new Playback(gatt));
    }

    /** Plays the lines over one connection, from the moment indications are switched on. */
    private final class Playback implements Runnable {
        private final BluetoothGatt gatt;
        private long start = -1;
        private int next;

        Playback(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public void run() {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (closed || shadow.isClosed() || next >= lines.size())
                return;
            if (start < 0) {
                byte[] config = cccd.getValue();
                if (config == null || (config[0] & 3) == 0) {
                    handler.postDelayed(this, SUBSCRIPTION_CHECK_MS);
                    return;
                }
                start = SystemClock.uptimeMillis();
            }
            if (shadow.isConnected())
                indicate(shadow, (lines.get(next) + "\n").getBytes(StandardCharsets.US_ASCII));
            if (++next < lines.size())
                handler.postAtTime(this, start + WifiSonarDevice.time(lines.get(next))
                        - WifiSonarDevice.time(lines.get(0)));
        }

        @SuppressWarnings("deprecation")
        private void indicate(ShadowBluetoothGatt shadow, byte[] bytes) {
            for (int i = 0; i < bytes.length; i += PIECE) {
                // BleDevice reads the value from the same characteristic object that it was given.
                rx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + PIECE)));
                shadow.getGattCallback().onCharacteristicChanged(gatt, rx);
            }
        }
    }

    private static BluetoothAdapter bluetoothAdapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
