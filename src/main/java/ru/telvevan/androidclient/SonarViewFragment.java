/*
 * A fragment that holds the sonar GL view, the time SeekBar and status overlays, and forwards
 * pause and resume to the SonarView. The host calls updateStatus with the session and device mode
 * to refresh the fish alarm sound, sensitivity text, connection progress and firmware progress.
 * updateRxRate shows device-wide received packet counts from TrafficStats. setRetainInstance keeps
 * this instance, its counters and its MediaPlayer across configuration changes. Views are looked
 * up afresh through getView on each call, so these methods must run only while a view exists.
 */
package ru.telvevan.androidclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import ru.telvevan.androidclient.mode.DeviceMode;
import ru.telvevan.portableclient.ClientSession;
import ru.telvevan.praktik.R;

public final class SonarViewFragment extends Fragment {

    private MediaPlayer player = null;

    private boolean timeBarVisible = false;

    /**
     * Text views whose colors applyTextAlpha sets.
     */
    private static final int[] sensitivityIds = { R.id.sensitivityDisplay };

    /**
     * Packet counts are relative to startRxPackets, taken when onCreate runs.
     */
    private long startRxPackets = 0, lastRxPackets = 0, lastRateTime = 0;
    /**
     * Packets per second over the last window of at least one second. It is kept between calls so
     * the display holds steady until the next window.
     */
    private double packetRate = 0.0;

    public static SonarViewFragment newInstance() {

        SonarViewFragment fragment = new SonarViewFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;

    }

    public SonarViewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Baseline for updateRxRate. Every count shown afterwards is relative to this.
        startRxPackets = TrafficStats.getTotalRxPackets();
        // Released in onDestroy; updateStatus assumes it is still valid.
        player = MediaPlayer.create(getContext(), R.raw.fish_detected);
        // Retaining the instance keeps player and the packet counters when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sonarview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_sonar_view, container, false);

    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuitem_settings: {

                // The settings item toggles: it adds the settings fragment if none with that tag
                // exists, and pops it otherwise.
                if (getFragmentManager().findFragmentByTag("settingsFragment") == null) {
                    FragmentTransaction fragTrans = getFragmentManager().beginTransaction();

                    // The four animations are, in order, enter, exit, pop-enter and pop-exit.
                    fragTrans.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left);

                    fragTrans.add(R.id.main_container, new SessionSettingsFragment(), "settingsFragment");
                    // Putting the transaction on the back stack is what lets popSettings and the
                    // Back key remove it.
                    fragTrans.addToBackStack(null);
                    fragTrans.commit();
                }
                else {
                    popSettings();
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // getView is non-null while the fragment is paused after onCreateView.
        SonarView sonarView = (SonarView)getView().findViewById(R.id.sonarview_gl);
        sonarView.onPause();
        super.onPause();
    }

    public void popSettings() {
        getFragmentManager().popBackStack();
    }

    public void setupTimeBar() {
        SeekBar seekBar = (SeekBar)getView().findViewById(R.id.timeControlSB);
        SonarView sonarView = (SonarView)getView().findViewById(R.id.sonarview_gl);
        sonarView.attachTimeBar(seekBar);
        // This only makes the bar visible. A false flag leaves the layout's visibility as it is,
        // so the flag must be set before onViewCreated.
        if (timeBarVisible) {
            seekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SonarView sonarView = (SonarView)getView().findViewById(R.id.sonarview_gl);
        sonarView.onResume();
    }

    public void hideWifiStatistics() {
        TextView wifi = (TextView) getView().findViewById(R.id.wifiStatisticTX);
        wifi.setVisibility(View.GONE);
    }

    public void showWifiStatistics() {
        TextView wifi = (TextView) getView().findViewById(R.id.wifiStatisticTX);
        wifi.setVisibility(View.VISIBLE);
    }

    public void applyTextAlpha(float alpha) {

        // The gray level is clamped to 0..255. The text gets the inverse shade of the shadow. For
        // example, alpha 0.5 gives gray 127, a shadow of 0xFF7F7F7F and text of 0xFF808080.
        int gray = (int)(alpha * 255);

        if (gray < 0) {
            gray = 0;
        }
        else if (gray > 255) {
            gray = 255;
        }

        int shadowColor = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        int textColor = 0xFF000000 | ((255 - gray) << 16) | ((255 - gray) << 8) | (255 - gray);

        for (int textId : sensitivityIds) {
            TextView textView = (TextView)getView().findViewById(textId);
            // The shadow's radius and offsets are kept, and only its color changes.
            textView.setShadowLayer(textView.getShadowRadius(), textView.getShadowDx(), textView.getShadowDy(), shadowColor);
            textView.setTextColor(textColor);
        }

    }

    public void setTimeBarVisible(boolean visible) {
        timeBarVisible = visible;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTimeBar();
    }

    public void updateStatus(ClientSession session, DeviceMode mode) {

        // Play the fish alarm sound if it is enabled
        if (session.hasAuxiliaryStatus(23)) {
            String storageName = mode.getStorageName();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // A mode with its own storage name reads the alarm flag from that private file instead
            // of the default preferences.
            if (storageName != null) {
                sharedPrefs = getContext().getSharedPreferences(mode.getStorageName(), Context.MODE_PRIVATE);
            }

            if (sharedPrefs.getBoolean("fish_alarm", false)) {
                // The sound starts on every update while status 23 is present and the alarm
                // preference is on.
                player.start();
            }
        }

        // Update absolute sensitivity display
        float sensitivity = (session.getSettingValue(4) / 100.0f) * 99;
        // The range 0..100 is scaled to 0..99, with 0 shown as 1. For example, 100 becomes 99 and
        // 50 becomes 49.5.
        if (sensitivity == 0) sensitivity = 1.0f;
        TextView sensDisplay = (TextView)getView().findViewById(R.id.sensitivityDisplay);
        boolean sensDisplayShown = false;
        // There are three cases. Setting 4 enabled shows the sensitivity, plus the value of status
        // 24 when present. Setting 4 disabled shows the status 24 value alone. With neither, the
        // display is hidden.
        if (session.isSettingEnabled(4)) {
            String sensText = null;

            if (session.hasAuxiliaryStatus(24)) {
                sensText = String.format(getString(R.string.status_sensitivity_display_engineering),
                        sensitivity, session.auxiliaryStatusValue(24));
            }
            else {
                sensText = String.format(getString(R.string.status_sensitivity_display), sensitivity);
            }

            sensDisplay.setText(sensText);
            sensDisplayShown = true;
        }
        else if (session.hasAuxiliaryStatus(24)) {
            sensDisplay.setText(String.format(getString(R.string.status_sensitivity_display_strength_only),
                    session.auxiliaryStatusValue(24)));
            sensDisplayShown = true;
        }

        if (sensDisplayShown) {
            sensDisplay.setVisibility(View.VISIBLE);
        }
        else {
            sensDisplay.setVisibility(View.GONE);
        }

        // Update the connection status
        View connectionStatus = getView().findViewById(R.id.connection_spinner);
        float connectionPercent = session.auxiliaryStatusValue(0);
        ProgressWheel progress = (ProgressWheel)getView().findViewById(R.id.connection_progress);
        // A negative value means progress is unknown, so the wheel spins. spin is called only if
        // the wheel is not already spinning.
        if (connectionPercent < 0)
        {
            if (!progress.isSpinning()) progress.spin();
        }
        else
        {
            progress.setProgress(connectionPercent);
        }
        // Visibility depends only on whether status 0 is present, not on its value.
        connectionStatus.setVisibility(session.hasAuxiliaryStatus(0) ? View.VISIBLE : View.GONE);

        // Update the firmware update status
        float firmwareStage = session.hasAuxiliaryStatus(6) ? session.auxiliaryStatusValue(6) : 0.0f;
        float firmwarePercent = session.hasAuxiliaryStatus(7) ? session.auxiliaryStatusValue(7) : -1;

        ProgressBar firmwareProgress = (ProgressBar)getView().findViewById(R.id.firmware_update_progress);
        firmwareProgress.setIndeterminate(firmwarePercent < 0);

        if (firmwarePercent >= 0)
        {
            firmwareProgress.setProgress(Math.round(firmwarePercent));
        }

        View firmwareUpdateSpinner = getView().findViewById(R.id.firmware_update);
        TextView firmwareUpdateDetails = (TextView)getView().findViewById(R.id.firmware_update_details);
        // Stage 0 hides the panel. Stage 1 shows the in-progress text, and any other stage shows
        // the rebooting text.
        if (firmwareStage == 0.0)
        {
            firmwareUpdateSpinner.setVisibility(View.GONE);
        }
        else
        {
            firmwareUpdateSpinner.setVisibility(View.VISIBLE);
            firmwareUpdateDetails.setText(firmwareStage == 1.0 ?
                    R.string.firmware_update_in_progress : R.string.firmware_update_rebooting);
        }
    }

    public void updateRxRate()
    {
        // A monotonic clock, so the rate is not upset by wall-clock changes.
        long curTime = SystemClock.elapsedRealtime();

        TextView wifiStatTx = (TextView) getView().findViewById(R.id.wifiStatisticTX);
        long rxCount = TrafficStats.getTotalRxPackets() - startRxPackets;
        long timeDelta = curTime - lastRateTime;

        // The rate is recomputed only after at least 1000 ms. For example, 2500 new packets over
        // 1250 ms give 2000 p/s. On the first call lastRateTime is 0, so the window covers the
        // whole time since boot.
        if (timeDelta >= 1000) {
            double rxDelta = rxCount - lastRxPackets;
            packetRate = rxDelta / timeDelta * 1000.0;
            lastRateTime = curTime;
            lastRxPackets = rxCount;
        }

        // rxCount is joined into the format string, and only the rate goes through %.2f.
        wifiStatTx.setText(String.format("RX: " + rxCount +", Rate: %.2f p/s", packetRate));
    }

}
