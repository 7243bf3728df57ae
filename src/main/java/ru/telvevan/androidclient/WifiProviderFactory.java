/*
 * Builds the Wi-Fi device provider and reports whether the device has the Wi-Fi system feature;
 * unlike BLE support, no API level is checked.
 */
package ru.telvevan.androidclient;

import android.content.Context;
import android.content.pm.PackageManager;

import ru.telvevan.portableclient.IDeviceProvider;
import ru.telvevan.portableclient.IDeviceProviderReceiver;

final class WifiProviderFactory {
    static IDeviceProvider create(IDeviceProviderReceiver listener) {
        return new WifiProvider(listener);
    }

    static boolean isSupported() {
        Context context = AndroidClientApplication.getInstance().getApplicationContext();
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }
}
