/*
 * Shows the Wi-Fi and BLE connection choices. Each button is enabled, and its "unsupported" notice
 * hidden, according to the matching provider factory's support check. The checks run in onResume,
 * so the state is refreshed each time the fragment comes back to the front, not only when its view
 * is first created.
 */
package ru.telvevan.androidclient;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telvevan.praktik.R;

public final class TransportSelectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        return inflater.inflate(
                R.layout.fragment_transport_select, container, false);

    }

    @Override
    public void onResume() {
        super.onResume();

        // getView is non-null here because onCreateView has already returned the inflated layout.
        View parent = getView();

        View wifiActionButton = parent.findViewById(R.id.wifi_connect_button);
        View wifiUnsupported = parent.findViewById(R.id.wifi_connect_unsupported);
        View bleActionButton = parent.findViewById(R.id.ble_connect_button);
        View bleUnsupported = parent.findViewById(R.id.ble_connect_unsupported);

        if (WifiProviderFactory.isSupported()) {
            wifiActionButton.setEnabled(true);
            wifiUnsupported.setVisibility(View.GONE);
        }
        else {
            wifiActionButton.setEnabled(false);
            wifiUnsupported.setVisibility(View.VISIBLE);
        }

        // BLE needs API 18 (JELLY_BEAN_MR2). The version test comes first, so the && short-circuit
        // keeps BleProviderFactory.isSupported from being called on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                BleProviderFactory.isSupported()) {
            bleActionButton.setEnabled(true);
            bleUnsupported.setVisibility(View.GONE);
        }
        else {
            bleActionButton.setEnabled(false);
            bleUnsupported.setVisibility(View.VISIBLE);
        }
    }
}
