/*
 * Builds the BLE device provider and reports whether BLE can be used: it requires API 18 or later
 * and a device with the Bluetooth LE feature.
 */
package ru.telvevan.androidclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.telvevan.portableclient.IDeviceProvider;
import ru.telvevan.portableclient.IDeviceProviderReceiver;

@TargetApi(18)
final class BleProviderFactory {
    static IDeviceProvider create(IDeviceProviderReceiver receiver) {
        return new BleDeviceProvider(receiver);
    }

    static boolean isSupported() {
        // Below API 18 the answer is always false, without asking the package manager.
        if (Build.VERSION.SDK_INT >= 18) {
            Context context = AndroidClientApplication.getInstance().getApplicationContext();
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        return false;
    }
}
