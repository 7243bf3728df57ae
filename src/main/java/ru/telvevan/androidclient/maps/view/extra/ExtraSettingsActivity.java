/*
 * Screen of extra options whose list items each open another screen: a demonstration session, a
 * connection check, device connection, offline regions and help. It also shows the app's version
 * name. Only device connection is started with request code 1, and only that result is handled: a
 * returned "device" extra is stored as "saved_device" in the default shared preferences and the
 * screen closes. Every other screen is started with request code 0, so its result is ignored.
 */
package ru.telvevan.androidclient.maps.view.extra;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.telvevan.androidclient.BaseActivity;
import ru.telvevan.androidclient.ClientSessionActivity;
import ru.telvevan.androidclient.DeviceConnectionActivity;
import ru.telvevan.androidclient.HelpActivity;
import ru.telvevan.androidclient.maps.view.regions.offline.OfflineRegionsActivity;
import ru.telvevan.androidclient.mode.ModeList;
import ru.telvevan.androidclient.session.SessionLauncher;
import ru.telvevan.praktik.R;

public class ExtraSettingsActivity extends BaseActivity {

    private void setupItemListeners() {

        findViewById(R.id.demonstration_item)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSessionScreen();
                    }
                });

        findViewById(R.id.check_item)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        runConnectionCheck();
                    }
                });

        findViewById(R.id.beacon_item)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDeviceConnection();
                    }
                });

        findViewById(R.id.regions_item)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request code 0 falls through onActivityResult, so nothing happens when
                        // the regions screen returns.
                        startActivityForResult(
                                new Intent(ExtraSettingsActivity.this,
                                        OfflineRegionsActivity.class), 0);
                    }
                });

        findViewById(R.id.guide_item)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openHelp();
                    }
                });

        // If the app's own package info cannot be found, the stack trace is printed and the
        // version text keeps whatever the layout set.
        try {
            TextView versionTV = findViewById(R.id.versionTX);
            PackageInfo pInfo = getApplicationContext()
                    .getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTV.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open demo mode
     */
    public void openSessionScreen() {
        Intent intent = new Intent(this, ClientSessionActivity.class);
        // Marks the session intent as a demonstration in demoMode; request code 0 means its result
        // is ignored.
        ClientSessionActivity.putDemonstrationExtras(intent, ModeList.demoMode);
        startActivityForResult(intent, 0);
    }

    /**
     * Open help screen
     */
    public void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivityForResult(intent, 0);
    }

    public void runConnectionCheck() {
        // The connection check starts a session in ModeList.inAirMode rather than opening a screen
        // of this package directly.
        SessionLauncher.launchSession(this,
                this,
                ModeList.inAirMode);
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        // The title comes from a fixed string resource, not from any data.
        ab.setTitle(R.string.additional);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 from openDeviceConnection is handled. A result other than RESULT_OK,
        // or one without the "device" extra, leaves the screen open and the stored preference
        // unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("device")) {
                    String deviceName = data.getStringExtra("device");
                    PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .edit()
                            .putString("saved_device", deviceName)
                            .apply();

                    onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_options);

        setupToolbar();
        setupItemListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openDeviceConnection() {
        // Request code 1 must match the check in onActivityResult, or the chosen device is never
        // stored.
        startActivityForResult(new Intent(this,
                        DeviceConnectionActivity.class),
                1);
    }
}
