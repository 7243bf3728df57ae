/*
 * Robolectric tests carry DeviceConnectionActivity from the landing screen's Connect button
 * through the permission and location dialogs, Bluetooth enabling, the Wi-Fi and BLE device lists
 * and the final pick, then open devices directly through WifiProvider, BleDeviceProvider and
 * client sessions. openConnect fills the landing, connectIntent and controller fields, and later
 * steps in the same test reuse them, so it must run first. Features, permissions, location and
 * scan results are set on the shadows before the activity opens. Asynchronous work is driven by
 * until, which steps the main looper and the shadow clock while sonar sockets run on their own
 * threads. closeSession destroys any session a test opened.
 */
package ru.telvevan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.telvevan.portableclient.ClientSession;
import ru.telvevan.portableclient.IDevice;
import ru.telvevan.portableclient.IDeviceProviderReceiver;
import ru.telvevan.portableclient.IDeviceReceiver;
import ru.telvevan.praktik.R;
import standin.BleSonarDevice;
import standin.WifiSonarDevice;

/** Finding, picking and opening a sonar, from the landing screen's Connect on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionActivityTest {

    /**
     * Its shadow collects permission grants, broadcasts and started services, and it gives the
     * system services whose shadows the tests configure.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LandingActivity landing;
    private Intent connectIntent;
    /**
     * Kept so a test can pause and resume the same activity instance and make it check the
     * device's features again.
     */
    private ActivityController<DeviceConnectionActivity> controller;
    /**
     * Set only by the tests that open a client session, and destroyed after each test so its
     * connection does not carry into the next test.
     */
    private ClientSession session;

    @After
    public void closeSession() {
        // Most tests never open a session, so the field is often null here.
        if (session != null)
            session.destroy();
    }

    @Test
    public void transportButtonsFollowTheDevicesFeatures() {
        // Under the shadow's default features, Wi-Fi counts as present and BLE as absent, which
        // the first two checks expect.
        DeviceConnectionActivity activity = openConnect();
        assertTransport(activity, R.id.wifi_connect_button, R.id.wifi_connect_unsupported, true);
        assertTransport(activity, R.id.ble_connect_button, R.id.ble_connect_unsupported, false);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The features change only after the activity is created, so the updated checks pass only
        // if the activity reads them again on resume.
        controller.pause().resume();
        assertTransport(activity, R.id.wifi_connect_button, R.id.wifi_connect_unsupported, false);
        assertTransport(activity, R.id.ble_connect_button, R.id.ble_connect_unsupported, true);
    }

    /**
     * Supported means the button is enabled and its "unsupported" note is GONE. Unsupported means
     * the button is disabled and the note is VISIBLE.
     */
    private static void assertTransport(Activity activity, int button, int unsupported, boolean supported) {
        assertEquals(supported, activity.findViewById(button).isEnabled());
        assertEquals(supported ? View.GONE : View.VISIBLE, activity.findViewById(unsupported).getVisibility());
    }

    @Test
    public void locationPermissionAndServicesComeFirst() {
        // Location is off and a rationale is wanted, so the tap takes the longest path: rationale
        // dialog, then permission request, then location dialog.
        setLocationOn(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        DeviceConnectionActivity activity = openConnect();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.wifi_connect_button).performClick();
        AlertDialog rationale = latestDialog(R.string.alert_location_rationale);
        // The second tap must not stack another dialog, so the latest dialog is still the
        // rationale.
        activity.findViewById(R.id.wifi_connect_button).performClick(); // a second tap while it is open
        assertEquals(rationale, ShadowDialog.getLatestDialog());
        // The permission is requested only once the rationale is accepted.
        assertNull(shadow.getLastRequestedPermission());
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        // The activity asks with request code 2, and the result below is handed back with that
        // same code.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));

        // The grant is made on the shadow first because Robolectric does not call
        // onRequestPermissionsResult itself, so the test calls it by hand.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        click(latestDialog(R.string.alert_location_not_enabled), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Cancelling from settings while location is still off brings back the same dialog.
        // Declining it finishes the activity without showing any search.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null); // location still off: asked again
        click(latestDialog(R.string.alert_location_not_enabled), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(search(activity));
    }

    @Test
    public void backOnADialogEndsTheAttempt() {
        // Each time, Back cancels the dialog and the next tap must build a new one. This shows the
        // flow neither gets stuck nor reuses a dismissed dialog.
        setLocationOn(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        DeviceConnectionActivity activity = openConnect();
        activity.findViewById(R.id.wifi_connect_button).performClick();
        AlertDialog rationale = latestDialog(R.string.alert_location_rationale);
        back(rationale);
        activity.findViewById(R.id.wifi_connect_button).performClick();
        assertNotSame(rationale, latestDialog(R.string.alert_location_rationale));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AlertDialog locationOff = latestDialog(R.string.alert_location_not_enabled);
        back(locationOff);
        activity.findViewById(R.id.wifi_connect_button).performClick();
        assertNotSame(locationOff, latestDialog(R.string.alert_location_not_enabled));
    }

    @Test
    public void bluetoothOffIsEnabledFirst() {
        // Location and permission are already satisfied and BLE is present, so the only step left
        // is the Bluetooth adapter, which is off by default.
        setLocationOn(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceConnectionActivity activity = openConnect();
        activity.findViewById(R.id.ble_connect_button).performClick();
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertNull(search(activity));

        // The adapter is switched on before RESULT_OK is handed back, and the idle lets the search
        // fragment be attached.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ble", search(activity));
    }

    @Test
    public void wifiSearchListsSonarNetworks() throws Exception {
        // Four networks are scanned but only two are listed, in scan order, so the list filters
        // scan results by SSID.
        setScan("mayak-1a2b", "HomeNet", "7bwf-00FF", "mayak-xyz");
        DeviceConnectionActivity activity = openSearch(R.id.wifi_connect_button);
        until(() -> count(activity) == 2);
        assertEquals(Arrays.asList("mayak-1a2b", "7bwf-00FF"), rows(activity));
        // The new scan replaces the old results, so a network missing from the latest scan drops
        // out of the list.
        setScan("7bwf-00FF");
        until(() -> count(activity) == 1);
        assertEquals(Arrays.asList("7bwf-00FF"), rows(activity));
    }

    @Test
    public void wifiSearchTurnsWifiOnAndHoldsOneLock() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Scan-always-available is off and Wi-Fi is disabled, so the search itself has to switch
        // Wi-Fi on to scan.
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        wifi.setWifiEnabled(false);
        WifiProvider provider = new WifiProvider(new Receiver());
        provider.startSearch();
        assertTrue(wifi.isWifiEnabled());
        // Two starts followed by one stop leave no active lock, so a repeated start does not take
        // a second lock.
        provider.startSearch();
        provider.stopSearch();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void bleSearchListsASonarWithoutName() throws Exception {
        BleSonarDevice.enableBluetooth();
        // The sonar advertises with a null name, and its row shows an empty string.
        BleSonarDevice sonar = new BleSonarDevice("00:11:22:33:44:55", null, samples());
        DeviceConnectionActivity activity = openSearch(R.id.ble_connect_button);
        sonar.startAdvertising();
        until(() -> count(activity) == 1);
        assertEquals(Arrays.asList(""), rows(activity));
        sonar.close();
        // a record length of 128 or more is unsigned: it runs past this record, so parsing ends
        assertTrue(Packet.parse(new byte[]{(byte) 0x80, 6, 1}).isEmpty());
    }

    @Test
    public void bleSearchListsAdvertisingSonars() throws Exception {
        BleSonarDevice.enableBluetooth();
        BleSonarDevice sonar = new BleSonarDevice("00:11:22:33:44:55", "mayak-77", samples());
        DeviceConnectionActivity activity = openSearch(R.id.ble_connect_button);
        sonar.startAdvertising();
        until(() -> count(activity) == 1);
        assertEquals(Arrays.asList("mayak-77"), rows(activity));
        sonar.stopAdvertising();
        until(() -> count(activity) == 0);
        sonar.close();
    }

    @Test
    public void pickedDeviceIsReturnedAndSaved() throws Exception {
        setScan("mayak-1234");
        DeviceConnectionActivity activity = openSearch(R.id.wifi_connect_button);
        until(() -> count(activity) == 1);
        ListView list = activity.findViewById(R.id.devices);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));

        // The device URI is "wifi:", then the BSSID of the first scan result, then "!" and the
        // SSID, which gives "wifi:aa:bb:cc:dd:ee:00!mayak-1234".
        String uri = "wifi:" + bssid(0) + "!mayak-1234";
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(uri, shadowOf(activity).getResultIntent().getStringExtra("device"));
        // Picking a device also broadcasts the action that asks any open client session screen to
        // shut down.
        assertEquals("ru.telvevan.control.commandSHUTDOWN_CLIENT_SESSION_ACTIVITY", lastBroadcast().getAction());

        // The result is handed to the landing screen as the platform would. Landing stores the URI
        // under "saved_device" and starts MainMenuActivity.
        shadowOf(landing).receiveResult(connectIntent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(uri, PreferenceManager.getDefaultSharedPreferences(app).getString("saved_device", null));
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiDeviceConnectsAndDeliversData() throws Exception {
        WifiDevice.enabled = false; // the session screen is in front
        session = AndroidClientApplication.getInstance().getPortableClient()
                .createDeviceSession("wifi:aa:bb:cc:dd:ee:ff!mayak-1234");
        // The states are compared as WifiDevice exposes them: 2 right after the session is
        // created, 3 once the phone has joined the sonar's network, and 4 once data has flowed.
        assertEquals(2, WifiDevice.getState());
        WifiSonarDevice.joinNetwork("mayak-1234");
        until(() -> WifiDevice.getState() == 3);
        // The sonar starts serving only after the phone's first attempts were refused.
        long started = SystemClock.uptimeMillis();
        // until moves the shadow clock forward, so the state holding at 3 across more than 3000 ms
        // shows that refused connections leave it there.
        until(() -> SystemClock.uptimeMillis() > started + 3000);
        assertEquals(3, WifiDevice.getState());
        // try-with-resources closes the sonar as soon as the first depth arrives. The state and
        // the broadcast checked afterwards were set while data flowed.
        try (WifiSonarDevice sonar = new WifiSonarDevice(samples())) {
            sonar.start();
            until(() -> session.hasAuxiliaryStatus(ClientSession.AUXILIARY_STATUS_DEPTH));
        }
        assertEquals(4, WifiDevice.getState());
        assertEquals("ru.telvevan.network.state", lastBroadcast().getAction());
        // 3.25 is the second field of the line in samples, and the zero delta demands an exact
        // float match.
        assertEquals(3.25f, session.auxiliaryStatusValue(ClientSession.AUXILIARY_STATUS_DEPTH), 0);
    }

    @Test
    public void bleDeviceConnectsAndDeliversData() throws Exception {
        BleSonarDevice.enableBluetooth();
        BleSonarDevice sonar = new BleSonarDevice("00:11:22:33:44:55", "mayak-77", samples());
        sonar.startAdvertising();
        session = AndroidClientApplication.getInstance().getPortableClient().createDeviceSession(sonar.uri());
        until(() -> session.hasAuxiliaryStatus(ClientSession.AUXILIARY_STATUS_DEPTH));
        // Once data has arrived, the session no longer reports that it is still connecting.
        assertFalse(session.hasAuxiliaryStatus(ClientSession.AUXILIARY_STATUS_CONNECTION_ESTABLISHEMENT_IN_PROGRESS));
        assertEquals(3.25f, session.auxiliaryStatusValue(ClientSession.AUXILIARY_STATUS_DEPTH), 0);
        sonar.close();
    }

    @Test
    public void wifiDevicePurgesOtherSonarNetworksAndIsDestroyedQuietly() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "\"mayak-1\"";
        wifi.addNetwork(other);
        // Opening the mayak-1234 device removes the other saved sonar network, so only its own
        // configuration is left.
        IDevice device = new WifiProvider(new Receiver())
                .tryOpenDevice("wifi:aa:bb:cc:dd:ee:ff!mayak-1234", new Receiver());
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals("\"mayak-1234\"", wifi.getConfiguredNetworks().get(0).SSID);
        device.setConnectionRequested(true);
        device.destroy(); // while connecting: the queued reset and forced connects are dropped
        // Idling five seconds of shadow time runs every delayed message. The test passes only if
        // nothing queued before destroy throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** A phone whose saved-network list cannot be read. */
    @Implements(WifiManager.class)
    public static class ShadowWifiManagerWithoutList extends ShadowWifiManager {
        /**
         * Returning null models a phone that cannot list its saved networks, so the connect path
         * has to manage without that list.
         */
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowWifiManagerWithoutList.class)
    public void wifiDeviceConnectsWithoutTheSavedNetworkList() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        IDevice device = new WifiProvider(new Receiver())
                .tryOpenDevice("wifi:aa:bb:cc:dd:ee:ff!mayak-1234", new Receiver());
        // Wi-Fi is off and the list is null, yet requesting a connection still reaches state 2
        // with no exception.
        device.setConnectionRequested(true);
        assertEquals(2, WifiDevice.getState());
        device.close();
    }

    @Test
    public void bleReleaseHandsBackCreditsOnceAndDropsLateEvents() throws Exception {
        BleSonarDevice.enableBluetooth();
        BleSonarDevice sonar = new BleSonarDevice("00:11:22:33:44:55", "mayak-77", samples());
        sonar.startAdvertising();
        BleDeviceProvider provider = new BleDeviceProvider(new Receiver());
        provider.startSearch();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        Receiver receiver = new Receiver();
        IDevice device = provider.tryOpenDevice(sonar.uri(), receiver);
        device.setConnectionRequested(true);
        looper.idle();
        // This is the credit count before anything is written, and it is the baseline for the
        // check after reconnecting.
        int budget = device.transmitCreditsAvailable();
        // Five bytes stay buffered, so the close below has to account for their credits.
        assertTrue(device.prepareTransmit(new byte[5], 0, 5)); // too short to be sent unforced
        device.close();
        device.setConnectionRequested(true);
        looper.idle();
        assertTrue(device.isConnected());
        // receiver.credits sums every value the device reported to this receiver, so the check
        // holds only if the credits held by the buffered write are handed back exactly once. For
        // example, with a budget of 20 and 5 handed back, 20 - 5 + 5 = 20.
        assertEquals(device.transmitCreditsAvailable(), budget - 5 + receiver.credits);

        shadowOf(latestGatt(sonar)).notifyDisconnection("00:11:22:33:44:55"); // queued ...
        device.close(); // ... when the device is closed
        looper.idle();
        // A disconnect event delivered after close must not switch connection requesting back on.
        assertFalse(device.isConnectionRequested());
        device.setConnectionRequested(true);
        looper.idle();
        shadowOf(latestGatt(sonar)).notifyConnection("00:11:22:33:44:55");
        device.close();
        looper.idle(); // the queued connect event finds no connection and is dropped
        provider.close();
        sonar.close();
    }

    private static BluetoothGatt latestGatt(BleSonarDevice sonar) {
        // The URI's first four characters are dropped to leave the address that getRemoteDevice
        // expects.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(sonar.uri().substring(4))).getBluetoothGatts();
        // The last GATT in the list belongs to the most recent connection attempt.
        return gatts.get(gatts.size() - 1);
    }

    /** Receives from a provider or a device; counts the transmit credits handed back. */
    private static final class Receiver implements IDeviceProviderReceiver, IDeviceReceiver {
        /**
         * Accumulates across calls, so it holds the total handed back since the receiver was
         * created.
         */
        int credits;

        @Override
        public void deviceArrived(String deviceId, String deviceName) {}

        @Override
        public void deviceRemoved(String deviceId) {}

        @Override
        public void connectedChanged() {}

        @Override
        public void readyForRead() {}

        @Override
        public void transmitCreditsAvailable(int value) {
            credits += value;
        }
    }

    /** The landing screen's Connect, and the screen it starts. */
    private DeviceConnectionActivity openConnect() {
        // setupActivity runs the landing screen to resumed, and the first child of its layout root
        // is the Connect button.
        landing = Robolectric.setupActivity(LandingActivity.class);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) landing.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        // The same intent is used to build the activity and later to hand its result back to the
        // landing screen.
        connectIntent = shadowOf(landing).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(DeviceConnectionActivity.class, connectIntent).setup();
        return controller.get();
    }

    private DeviceConnectionActivity openSearch(int button) throws InterruptedException {
        setLocationOn(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceConnectionActivity activity = openConnect();
        activity.findViewById(button).performClick();
        // The search fragment appears asynchronously after the tap, so the helper waits for it
        // rather than asserting at once.
        until(() -> search(activity) != null);
        return activity;
    }

    private void setLocationOn(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    /** The transport the shown device search uses, null while none is shown. */
    private static String search(DeviceConnectionActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment's "transport" argument, such as "ble", names the search. Any other
        // fragment, or none, gives null.
        return shown instanceof DeviceSearchFragment ? shown.getArguments().getString("transport") : null;
    }

    private static AlertDialog latestDialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must still be showing, because a dismissed one left over from an earlier step
        // would otherwise pass.
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the click's posted work and dismiss listeners before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(AlertDialog dialog) {
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, so broadcasts sent earlier in the test do not
        // matter.
        return sent.get(sent.size() - 1);
    }

    private static int count(Activity activity) {
        return ((ListView) activity.findViewById(R.id.devices)).getCount();
    }

    /** The names the device list shows. */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.devices);
        List<String> names = new ArrayList<>();
        // getView with a null convert view builds each row fresh, so rows that are not laid out on
        // screen are read too.
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.displayName)).getText().toString());
        return names;
    }

    private void setScan(String... ssids) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++)
            results.add(ShadowScanResult.newInstance(ssids[i], bssid(i), "[ESS]", -40, 2412));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    private static String bssid(int i) {
        // Only i from 0 to 9 gives a well-formed address; 10 would end in ":010".
        return "aa:bb:cc:dd:ee:0" + i;
    }

    private static InputStream samples() {
        // A new stream is returned on each call because a sonar reads and exhausts the one it is
        // given.
        return new ByteArrayInputStream("0 3.25 14.5 87\n".getBytes());
    }

    /**
     * Runs the main looper's due messages one at a time, and moves its clock on in small steps
     * with short real pauses when none is due (the socket runs on its own thread), until done or
     * a time limit. Wi-Fi searches scan again on every result, so the looper is never idled out.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The limit is twenty seconds of real time, measured in nanoseconds.
        long limit = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < limit);
            if (looper.isIdle()) {
                // With nothing due, 5 ms of shadow time lets delayed messages become due, and the
                // 1 ms real sleep lets socket threads make progress.
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                Thread.sleep(1);
            } else {
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1)); // frees a layout's sync barrier
            }
        }
    }
}
