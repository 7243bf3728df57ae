/*
 * Finds BLE devices that advertise the session service and hands BleDevice instances to callers.
 * Scan results come from the API 21 scanner or, on older systems, the LeScan callback, and both
 * are posted to a main-looper handler. handleAdvertisement keeps a list of matching devices and
 * reports arrivals and renames. While scanning, a self-rescheduling message removes entries unseen
 * for 4 seconds every second. tryOpenDevice opens only a "ble:<address>" uri that is in that list.
 */
package ru.telvevan.androidclient;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telvevan.portableclient.IDevice;
import ru.telvevan.portableclient.IDeviceProvider;
import ru.telvevan.portableclient.IDeviceProviderReceiver;
import ru.telvevan.portableclient.IDeviceReceiver;

final class BleDeviceProvider implements IDeviceProvider {
    /**
     * Advertisements carry a 128-bit UUID little-endian, so the least significant half is written
     * first; the 16 bytes are the UUID in reverse byte order.
     */
    private static final byte[] SERVICE_UUID_BYTES = ByteBuffer.allocate(16)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putLong(GattUuids.sessionServiceUuid.getLeastSignificantBits())
            .putLong(GattUuids.sessionServiceUuid.getMostSignificantBits())
            .array();

    private static final int MSG_SCAN_LE = 0;
    private static final int MSG_CLEAN_UP_DEVICES = 1;
    /**
     * Anchored at both ends; group 1 is everything after "ble:", the device address.
     */
    private static final Pattern LE_URI_PATTERN = Pattern.compile("\\Able:(.+)\\z");

    private final IDeviceProviderReceiver receiver;
    private final ProviderHandler handler;
    private final BluetoothAdapter.LeScanCallback leCallback;
    private final ScanCallback scanCallback;
    private final BluetoothAdapter adapter;
    private final ArrayList<BleDeviceEntry> entries = new ArrayList<>();
    private boolean scanning = false;

    /*
     * Initialization and disposal
     */

    BleDeviceProvider(IDeviceProviderReceiver receiver) {
        this.receiver = receiver;

        Context context = AndroidClientApplication.getInstance().getApplicationContext();

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        this.handler = new ProviderHandler(this, context.getMainLooper());

        this.adapter = manager.getAdapter();

        // Exactly one of the two callbacks is created, matching the API that startSearch and
        // stopSearch will use.
        if (hasScanApi()) {
            leCallback = null;
            scanCallback = new ScanCallback() {
                @Override
                @TargetApi(21)
                public void onScanResult(int callbackType, ScanResult result) {
                    ScanRecord record = result.getScanRecord();
                    // Results without a scan record cannot be matched against the service UUID, so
                    // they are skipped.
                    if (record == null)
                        return;

                    DevicePacket packet = new DevicePacket(
                            result.getDevice(), result.getRssi(), record.getBytes());
                    handler.obtainMessage(MSG_SCAN_LE, packet).sendToTarget();
                }
            };
        } else {
            scanCallback = null;
            leCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    DevicePacket packet = new DevicePacket(device, rssi, scanRecord);
                    handler.obtainMessage(MSG_SCAN_LE, packet).sendToTarget();
                }
            };
        }
    }

    @Override
    public void close() {
        stopSearch();
    }

    /*
     * Startup and shutdown
     */

    @Override
    @TargetApi(21)
    public void startSearch() {
        if (this.scanning)
            return;

        boolean hasPermissions = true;

        // From API 23 a BLE scan needs the coarse location permission; without it the search
        // silently does not start and scanning stays false.
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = AndroidClientApplication.getInstance().getApplicationContext();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
                hasPermissions = false;
        }

        if (!hasPermissions)
            return;

        removeStaleDevices();

        if (hasScanApi()) {
            BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
            // The scanner is null while Bluetooth is off; scanning then stays false, so a later
            // call can try again.
            if (scanner == null)
                return;

            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            // Aggressive matching reports devices after fewer sightings; the setting is only
            // available from API 23.
            if (Build.VERSION.SDK_INT >= 23)
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

            // A delay of 0 delivers each result at once instead of in batches.
            builder.setReportDelay(0);

            // No filters are passed; every advertisement is matched against the service UUID in
            // handleAdvertisement.
            scanner.startScan(null, builder.build(), this.scanCallback);
        } else
            this.adapter.startLeScan(this.leCallback);

        // Starts the one-second cleanup loop that scanCycle keeps alive.
        scheduleCleanup();

        this.scanning = true;
    }

    @Override
    @TargetApi(21)
    public void stopSearch() {
        if (!this.scanning)
            return;

        if (hasScanApi()) {
            BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
            // The scanner is unavailable while Bluetooth is turned off
            if (scanner != null)
                scanner.stopScan(this.scanCallback);
        } else
            this.adapter.stopLeScan(this.leCallback);

        // Dropping queued results and the cleanup message ends the scanCycle loop and stops stale
        // results after the search ends; the entries themselves are kept.
        this.handler.removeMessages(MSG_SCAN_LE);
        this.handler.removeMessages(MSG_CLEAN_UP_DEVICES);

        this.scanning = false;
    }

    @Override
    public IDevice tryOpenDevice(String uri, IDeviceReceiver deviceReceiver) {
        Matcher m = LE_URI_PATTERN.matcher(uri);
        if (!m.matches())
            return null;

        // A device opens only while it is listed, that is, seen within the last few seconds; the
        // whole uri must match, prefix included.
        for (BleDeviceEntry e : this.entries) {
            if (e.address.equals(uri)) {
                BluetoothDevice dev = this.adapter.getRemoteDevice(m.group(1));
                return new BleDevice(dev, deviceReceiver);
            }
        }

        return null;
    }

    /*
     * Implementation
     */

    private void handleAdvertisement(DevicePacket packet) {
        // A match needs a field of type 6 or 7 whose data equals SERVICE_UUID_BYTES exactly, so
        // the field must hold only this one UUID.
        List<Packet> packets = Packet.parse(packet.getData());

        boolean match = false;

        // Advertisement types 6 and 7 carry 128-bit service UUID lists
        for (Packet p : packets) {
            if (((p.getType() != 6) &&
                    (p.getType() != 7)) ||
                    (!Arrays.equals(p.getData(), SERVICE_UUID_BYTES)))
                continue;

            match = true;
            break;
        }

        if (!match)
            return;

        BluetoothDevice dev = packet.getDevice();
        // Entries are keyed by this uri, the same form tryOpenDevice receives.
        String uri = "ble:" + dev.getAddress();

        BleDeviceEntry entry = null;

        for (BleDeviceEntry e : this.entries) {
            if (e.address.equals(uri)) {
                entry = e;
                break;
            }
        }

        // index stays -1 for a known device and holds the new position for a fresh one; together
        // with changed it picks the notification.
        int index = -1;
        if (entry == null) {
            entry = new BleDeviceEntry();
            index = this.entries.size();
            this.entries.add(entry);
        }

        // For a new entry, name is still null, so any non-null device name counts as changed.
        boolean changed = !TextUtils.equals(dev.getName(), entry.name);

        entry.address = uri;
        entry.name = dev.getName();
        entry.touch();

        // A new entry is announced as an arrival, a renamed one as a removal followed by an arrival.
        if ((index != -1) || changed) {
            if (index == -1)
                this.receiver.deviceRemoved(entry.address);
            this.receiver.deviceArrived(entry.address, entry.name);
        }
    }

    private boolean hasScanApi() {
        return Build.VERSION.SDK_INT >= 21;
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_SCAN_LE:
                handleAdvertisement((DevicePacket) msg.obj);
                break;

            case MSG_CLEAN_UP_DEVICES:
                scanCycle();
                break;
        }
    }

    /**
     * Each cleanup message removes stale entries and queues the next, so cleanup repeats every
     * second until stopSearch removes the pending message.
     */
    private void scanCycle() {
        removeStaleDevices();
        scheduleCleanup();
    }

    private void removeStaleDevices() {
        for (int i = 0; i < this.entries.size(); ++i) {
            BleDeviceEntry e = this.entries.get(i);

            if (e.isFresh())
                continue;

            this.entries.remove(i);
            this.receiver.deviceRemoved(e.address);
            // Stepping back re-checks the element that shifted into slot i after the removal.
            --i;
        }
    }

    private void scheduleCleanup() {
        Message msg = this.handler.obtainMessage(MSG_CLEAN_UP_DEVICES);
        this.handler.sendMessageDelayed(msg, 1 * 1000);
    }

    /*
     * Nested and inner classes
     */

    private static class ProviderHandler extends Handler {
        /**
         * Weak, so queued scan messages do not keep a discarded provider alive; its messages are
         * then dropped.
         */
        private final WeakReference<BleDeviceProvider> provider;

        ProviderHandler(BleDeviceProvider provider, Looper looper) {
            super(looper);
            this.provider = new WeakReference<>(provider);
        }

        @Override
        public void handleMessage(Message msg) {
            BleDeviceProvider provider = this.provider.get();
            if (provider != null)
                provider.dispatchMessage(msg);
        }
    }
}
