/*
 * Discovers device access points by repeated Wi-Fi scans and opens them as WifiDevice instances.
 * While searching it holds a scan-only Wi-Fi lock and a broadcast receiver. Each scan-results
 * broadcast runs processScanResults, which reports arrivals, drops networks no longer seen, and
 * starts the next scan, so scanning continues until stopSearch unregisters the receiver.
 * tryOpenDevice turns a "wifi:<BSSID>!<SSID>" uri into an open-network configuration, and the
 * provider keeps at most one WifiDevice.
 */
package ru.telvevan.androidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telvevan.portableclient.IDevice;
import ru.telvevan.portableclient.IDeviceProvider;
import ru.telvevan.portableclient.IDeviceProviderReceiver;
import ru.telvevan.portableclient.IDeviceReceiver;

final class WifiProvider implements IDeviceProvider {
    /**
     * Group 1 is a BSSID of hex digits and colons, and group 2 is the SSID after '!', which may be
     * empty; e.g. "wifi:aa:bb:cc:dd:ee:ff!mayak-1F".
     */
    private static final Pattern WIFI_URI_PATTERN = Pattern.compile("\\Awifi:([0-9A-Fa-f:]+)!(.*)\\z");
    /**
     * Accepts "mayak-" or "7bwf-" followed by at least one hex digit, the whole SSID; "mayak-1F"
     * matches, while "mayak-" and "mayak-1G" do not.
     */
    private static final Pattern DEVICE_SSID_PATTERN = Pattern.compile("\\A(?:mayak|7bwf)-([0-9A-Fa-f]+)\\z");

    private final IDeviceProviderReceiver listener;
    private final WifiManager wifiManager;
    private final WifiManager.WifiLock wifiLock;
    private final ArrayList<WifiEntry> entries = new ArrayList<>();
    private WifiStateReceiver scanReceiver;

    /**
     * The last device opened; the next successful open path destroys it before creating a new one.
     */
    WifiDevice wifiDevice = null;

    /*
     * Initialization and destruction procedures
     */

    WifiProvider(IDeviceProviderReceiver listener) {
        this.listener = listener;

        Context context = AndroidClientApplication.getInstance().getApplicationContext();
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY,
                "AndroidClient-Discovery");
    }

    @Override
    public void close() {
        stopSearch();
    }

    /*
     * Searching and opening of devices
     */

    @Override
    public void startSearch() {
        // The lock check and the null receiver check keep repeated startSearch calls from taking
        // the lock twice or registering a second receiver.
        if (!this.wifiLock.isHeld())
            this.wifiLock.acquire();

        if (this.scanReceiver == null) {
            Context context = AndroidClientApplication.getInstance();

            this.scanReceiver = new WifiStateReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(this.scanReceiver, filter);
        }

        // Wi-Fi is switched on only where scan-always mode is unavailable, since scans need it there.
        if (!this.wifiManager.isWifiEnabled() && !canScanAlways())
            this.wifiManager.setWifiEnabled(true);

        // If Wi-Fi is still turning on, this scan does not start; the WIFI_STATE_CHANGED broadcast
        // calls requestScan again.
        requestScan();
    }

    @Override
    public void stopSearch() {
        if (this.scanReceiver != null) {
            Context context = AndroidClientApplication.getInstance();
            context.unregisterReceiver(this.scanReceiver);
            this.scanReceiver = null;
        }

        // The entries are dropped here, so the next search reports every device as a new arrival.
        this.entries.clear();

        if (this.wifiLock.isHeld())
            this.wifiLock.release();
    }

    @Override
    public IDevice tryOpenDevice(String uri, IDeviceReceiver deviceReceiver) {
        Matcher m = WIFI_URI_PATTERN.matcher(uri);
        if (!m.matches())
            return null;

        final WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.BSSID = m.group(1);
        // Android expects the SSID of a WifiConfiguration in double quotes.
        wifiConfig.SSID = "\"" + m.group(2) + "\"";
        wifiConfig.allowedKeyManagement.clear();
        // Key management NONE with OPEN authentication describes a network without a password.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        try {
            // Only one WifiDevice is kept: the previous one is destroyed before the new one is
            // built.
            if (wifiDevice != null)
                wifiDevice.destroy();
            wifiDevice = new WifiDevice(wifiConfig, deviceReceiver);
            return wifiDevice;
        } catch (IOException e) {
            Log.e("WifiProvider", String.format("Unable to open device %s: %s", uri, e.toString()));
            return null;
        }
        catch (NullPointerException e) {
            Log.e("WifiProvider", String.format(
                    "Null pointer exception when connection to the device %s: %s", uri, e.toString()));
            return null;
        }
    }

    /*
     * Implementation
     */

    private void processScanResults() {
        // Collects every device uri seen in this scan; the second loop removes entries whose uri
        // is not in it.
        final HashSet<String> friendlyUris = new HashSet<>();

        for (ScanResult r : this.wifiManager.getScanResults()) {
            if (!isDeviceSsid(r.SSID))
                continue;

            // The uri carries both BSSID and SSID, so one SSID heard from two access points gives
            // two entries.
            final String uri = "wifi:" + r.BSSID + "!" + r.SSID;
            friendlyUris.add(uri);

            WifiEntry entry = null;
            for (WifiEntry e : this.entries) {
                if (e.uri.equals(uri)) {
                    entry = e;
                    break;
                }
            }

            int index = -1;
            if (entry == null) {
                entry = new WifiEntry();
                index = this.entries.size();
                this.entries.add(entry);
            }

            boolean changed = !r.SSID.equals(entry.ssid);

            entry.uri = uri;
            entry.ssid = r.SSID;

            if ((index != -1) || changed) {
                if (index != -1)
                    this.listener.deviceRemoved(entry.uri);
                this.listener.deviceArrived(entry.uri, entry.ssid);
            }
        }

        // Erase stale entries
        for (int i = 0; i < this.entries.size(); ++i) {
            WifiEntry entry = this.entries.get(i);
            if (!friendlyUris.contains(entry.uri)) {
                this.entries.remove(i);
                this.listener.deviceRemoved(entry.uri);
                // Stepping back re-checks the element that shifted into slot i after the removal.
                --i;
            }
        }

        // Starting the next scan here keeps discovery running for as long as the receiver stays
        // registered.
        this.wifiManager.startScan();
    }

    private void requestScan() {
        // A scan needs Wi-Fi on, or scan-always mode, which lets scans run with Wi-Fi off.
        if ((this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) || canScanAlways())
            this.wifiManager.startScan();
    }

    static boolean isDeviceSsid(String ssid) {
        return DEVICE_SSID_PATTERN.matcher(ssid).matches();
    }

    private boolean canScanAlways() {
        // isScanAlwaysAvailable exists only from API 18, so older systems answer false.
        if (Build.VERSION.SDK_INT < 18)
            return false;
        return this.wifiManager.isScanAlwaysAvailable();
    }

    /*
     * Nested and inner classes
     */

    private static final class WifiEntry {
        public String uri;
        public String ssid;
    }

    private final class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State changes retry a scan that could not start earlier; finished scans are
            // processed, and processing queues the next scan.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                requestScan();
            else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                processScanResults();
        }
    }
}
