/*
 * Runs a live sonar session screen. It builds a ClientSession from intent extras (demonstration or
 * device), gives it a NativeSettings store, and lays out a sonar view next to an optional
 * depth-map fragment. The layout cycles through split, map-only and sonar-only modes by rotating a
 * queue whose last element is the current mode, and the mode is saved per preset in shared
 * preferences. A UI Handler drives the recording-time title and the rx-rate refresh with messages
 * that repost themselves. Menu actions start and stop recording through the MapScreen. onCreate
 * sets up the session, views and settings, onResume re-reads the intent, and onDestroy releases
 * everything.
 */
package ru.telvevan.androidclient;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;

import java.util.LinkedList;
import java.util.List;

import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.androidclient.maps.presenter.DepthMapRecordingFragment;
import ru.telvevan.androidclient.maps.presenter.MapScreen;
import ru.telvevan.androidclient.mode.DeviceMode;
import ru.telvevan.androidclient.mode.ModeList;
import ru.telvevan.portableclient.ClientSession;
import ru.telvevan.praktik.R;

/**
 * Serves as SessionHost and SessionProvider for its fragments and as the Mapbox permission
 * listener. Most state lives in instance fields, but demoSession and settingsOpen are static.
 */
public final class ClientSessionActivity extends BaseActivity implements SessionHost, PermissionsListener, SessionProvider {
    private static final String TAG = ClientSessionActivity.class.getSimpleName();
    /**
     * The same name is used for the SharedPreferences file where screen modes are stored, keyed by
     * preset key.
     */
    private static final String PREFS_NAME = ClientSessionActivity.class.getSimpleName();
    /**
     * Extra with session type
     */
    private static final String SessionTypeExtra = "SessionType";
    /**
     * Extra with device preset
     */
    private static final String PresetConfigurationExtra = "PresetConfiguration";
    /**
     * Extra with the device identifier. Only putDeviceExtras writes it, and createSession reads it
     * for session type 2.
     */
    private static final String DeviceIdentifierExtra = "DeviceIdentifier";
    /**
     * Read by handleBackAction: while true, back closes the sonar view's settings instead of
     * leaving the screen.
     */
    public static boolean settingsOpen = false;
    /**
     * Static, so every instance shares it. createSession and initMapFragment set it from the
     * session-type extra.
     */
    private static boolean demoSession = false;
    // WARNING: don't modify order of items, ordinals are stored in preferences
    public enum ScreenMode {
        /**
         * loadSavedMode uses ordinal 0 as its default, which maps here. restoreScreenMode then
         * leaves the layout unchanged unless its default-mode step picks another mode.
         */
        UNDEFINED,              // undefined
        SONAR_FULLSCREEN,       // Only sonar view
        SPLIT_SCREEN,           // Split screen between map & sonar
        MAP_FULLSCREEN          // 100% map view
    }
    private LinearLayout contentLayout;
    private View mapContainer;

    private Menu optionsMenu;
    /**
     * Rotating queue of modes whose last element is the current mode; an empty queue means
     * UNDEFINED. releaseResources sets it to null.
     */
    private LinkedList<ScreenMode> visibilityModes = new LinkedList<>();
    private DepthMapRecordingFragment recordingFragment;

    /**
     * The timer message keeps rescheduling itself only while this is RECORDING.
     */
    private RecordingState recordingState = RecordingState.UNDEFINED;
    private MapScreen mapScreen;
    private PermissionsManager locationHelper;

    private ClientSession session;
    private DeviceMode preset;
    private NativeSettings settings;
    /**
     * 1 means a demonstration session and 2 a device session. createSession overwrites it from the
     * intent, so the initial 2 matters only before that call.
     */
    private int sessionType = 2;
    private BackAction backAction;
    /**
     * modeLoaded marks that restoreScreenMode has applied its default mode, and onResume clears it
     * to run that step again. sonarForced stays true once a demonstration session has forced sonar
     * view, which blocks the default step for the rest of this instance's life.
     */
    private boolean modeLoaded = false;
    private boolean sonarForced = false;
    /**
     * Messages 1 and 2 repost themselves every 1000 ms and 50 ms until removed; message 3 cancels
     * pending 2s and message 4 ends recording. handleMessage synchronizes on the handler.
     */
    Handler uiHandler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // Action when recording timer fires
                    // The timer ends simply by not reposting once recording is no longer active.
                    if (recordingState != RecordingState.RECORDING) {
                        break;
                    }

                    try {
                        getSupportActionBar().setTitle(session.getSessionFormattedRecordingTime(ClientSessionActivity.this));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed title update also ends the timer, because the break skips the
                        // repost below.
                        break;
                    }

                    this.sendEmptyMessageDelayed(1, 1000);
                    break;
                case 2: // Update rx rate
                    updateSonarView();
                    // Once running, the rx rate refreshes every 50 ms. onSettingChanged schedules
                    // the first tick 1000 ms out.
                    this.sendEmptyMessageDelayed(2, 50);
                    break;
                case 3: // Stop rx rate update
                    this.removeMessages(2);
                    break;
                case 4: // recording stopped
                    onRecordingStopped();
                    break;
            }
        }
    };
    private NetworkBroadcastReceiver networkReceiver = new NetworkBroadcastReceiver();
    /**
     * Builds extras for a demonstration session (type 1); no device identifier is needed.
     */
    public static void putDemonstrationExtras(Intent intent, DeviceMode preset) {
        intent.putExtra(SessionTypeExtra, 1);
        intent.putExtra(PresetConfigurationExtra, preset);
    }

    /**
     * Builds extras for a device session (type 2), including the identifier that createSession
     * passes to createDeviceSession.
     */
    public static void putDeviceExtras(Intent intent, String deviceIdentifier, DeviceMode preset) {
        intent.putExtra(SessionTypeExtra, 2);
        intent.putExtra(DeviceIdentifierExtra, deviceIdentifier);
        intent.putExtra(PresetConfigurationExtra, preset);
    }

    /**
     * Loads data from intent
     */
    private void startSession() {
        // The session normally already exists from onCreate; it is created here only when the
        // field is null.
        if(session == null)   {
            createSession();
        }

        // Settings are rebuilt only when the intent carries a preset different from the current
        // one, for example after onNewIntent replaced the intent. An unchanged preset keeps the
        // existing settings.
        if (!this.loadPreset()) {
            setupToolbar();

            if (settings != null)   {
                // The previous settings are released before they are replaced.
                settings.release();
            }
            settings = new NativeSettings(this, preset, this);
            session.setSettingStorage(settings);
            settings.pushAllToBridge();
            settings.applyPreset();
            updateSonarBackground();

            updateSensitivityBar();
        }
    }

    private void initLocationHelper() {
        // Location permission is requested only when it is missing. The result goes to
        // onPermissionResult, which does nothing.
        if (!LocationProvider.hasLocationPermission(this)) {
            locationHelper = new PermissionsManager(this);
            locationHelper.requestLocationPermissions(this);
        }
    }

    private void initMapFragment()  {
        // Map is not used by this preset
        if(preset.hidesMap()) {
            // Without a map, recordingFragment and mapScreen stay null, and methods that check
            // mapScreen return early.
            return;
        }

        Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // Reuses a fragment the FragmentManager has kept, for example after recreation, instead of
        // adding a second one.
        if (oldFragment != null && oldFragment instanceof DepthMapRecordingFragment) {
            recordingFragment = (DepthMapRecordingFragment) oldFragment;
        } else {
            Intent intent = getIntent();
            // demoSession is static and shared across instances. createSession sets it for each
            // session. Recording is enabled only for non-demo sessions.
            demoSession = intent.getIntExtra(SessionTypeExtra, 0) == 1;
            boolean recording = !demoSession;
            recordingFragment = DepthMapRecordingFragment.newInstance(demoSession, recording);

            // Gives the fragment the UI handler so it can post the messages handled above.
            recordingFragment.setRecordingHandler(uiHandler);

            // Add first instance of recordingFragment to the map container
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mapFragment, recordingFragment);
            transaction.commit();
        }

        // The same fragment also serves as the MapScreen that recording and visibility calls go
        // through.
        mapScreen = recordingFragment;
    }

    /**
     * Fills {@code visibilityModes} with supported visibility modes.
     */
    private void initVisibilityModes() {
        // The queue is filled only once; later calls keep the current rotation.
        if (visibilityModes.size() != 0) {
            return;
        }

        // This order defines the cycle. The first poll returns SPLIT_SCREEN and moves it to the
        // end, so rotation runs split, map, sonar, split, and so on.
        visibilityModes.add(ScreenMode.SPLIT_SCREEN);
        visibilityModes.add(ScreenMode.MAP_FULLSCREEN);
        visibilityModes.add(ScreenMode.SONAR_FULLSCREEN);
    }

    private void handleBackAction() {
        Log.d(TAG, backAction.name());
        // An open settings page consumes the back press.
        if (ClientSessionActivity.settingsOpen) {
            SonarViewFragment sonarView = (SonarViewFragment) getSupportFragmentManager().findFragmentById(R.id.sonarview);
            sonarView.popSettings();
            return;
        }

        // Cleanup map
        try {
            // Clears the map with false before leaving. Failures, including a null fragment when
            // the preset hides the map, are only logged.
            recordingFragment.clearDepthMap(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (backAction) {
            case REOPEN_ACTIVITY:
                // Restarts the parent activity by class name with CLEAR_TOP. If the class cannot
                // be loaded, the case falls through to the normal back handling below.
                final String parentActivityName = getParentActivityIntent().getComponent().getShortClassName();
                Log.d(TAG, parentActivityName);
                try {
                    Class activityClass = Class.forName(parentActivityName);
                    Intent intent = new Intent(this, activityClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.to_left, R.anim.from_left);
                    return;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            // FINISH and NONE both use the normal back behaviour.
            case FINISH:
            case NONE:
                super.onBackPressed();
        }
    }

    private void createSession() {
        AndroidClientApplication app = (AndroidClientApplication) this.getApplication();

        // A missing extra gives 0, which reaches the default branch and throws.
        sessionType = getIntent().getIntExtra(SessionTypeExtra, 0);
        // Sets the static flag, which every instance sees.
        demoSession = sessionType == 1;
        switch (sessionType) {
            case 1:
                session = app.getPortableClient().createDemonstrationSession();
                break;
            case 2:
                String deviceIdentifier = getIntent().getStringExtra(DeviceIdentifierExtra);
                session = app.getPortableClient().createDeviceSession(deviceIdentifier);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported session type");
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        updateTitle();
    }

    private void updateTitle() {
        // Shows the preset's title resource wrapped in small tags. The recording timer replaces
        // this title every second, and onRecordingStopped restores it.
        getSupportActionBar().setTitle(Html.fromHtml(String.format("<small>%s</small>", getResources().getString(preset.getTitleRes()))));
    }

    /**
     * Sets record and stop visibility and picks the show-map icon for the current mode:
     * full-screen icon in split, hide-map icon in map-only, map icon in sonar-only. This method
     * always hides the hide-map item.
     */
    private void updateMenuItems(Menu menu, boolean record, boolean stop, boolean show, boolean hide) {
        menu.findItem(R.id.menuitem_record).setVisible(record);
        menu.findItem(R.id.menuitem_stop).setVisible(stop);
        menu.findItem(R.id.menuitem_hide_map).setVisible(false);

        switch (getScreenMode()) {
            case SPLIT_SCREEN:
                menu.findItem(R.id.menuitem_show_map).setIcon(getResources().getDrawable(R.drawable.ic_full_screen));
                break;
            case MAP_FULLSCREEN:
                menu.findItem(R.id.menuitem_show_map).setIcon(getResources().getDrawable(R.drawable.ic_action_hide_map));
                break;
            case SONAR_FULLSCREEN:
                menu.findItem(R.id.menuitem_show_map).setIcon(getResources().getDrawable(R.drawable.ic_action_map));
                break;
            default:
                break;
        }
    }

    private void updateMapVisibility() {
        try {
            if (mapScreen == null) {
                return;
            }

            // While the map reports loading, the menu shows stop instead of record and the timer
            // starts.
            boolean loading = mapScreen.isLoading();
            boolean following = mapScreen.isFollowing();

            updateMenuItems(optionsMenu, !loading, loading, !following, following);

            // Following decides whether the map container is shown with the fragment attached, or
            // hidden with the fragment detached.
            if (following) {
                mapContainer.setVisibility(View.VISIBLE);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.attach(recordingFragment);
                transaction.commit();
            } else {
                mapContainer.setVisibility(View.GONE);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.detach(recordingFragment);
                transaction.commit();
            }

            if (loading) {
                startRecordingTimer();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showMapIfHidden() {
        // Acts only when a map exists and its container is not visible: it asks the map to show
        // loading, then re-applies the menu and visibility.
        if (mapScreen != null && mapContainer.getVisibility() != View.VISIBLE) {
            mapScreen.showLoading();
            updateMapVisibility();
        }
    }

    private void startRecording() {
        // A demonstration recording first deletes earlier demo depth maps.
        if (demoSession) {
            AndroidClientApplication.deleteDemoDepthMaps();
        }

        showMapIfHidden();

        if (mapScreen == null) {
            return;
        }

        // Without write permission, a request with code 1 is sent, and onRequestPermissionsResult
        // calls startRecording again once it is granted.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {

            // With permission granted, recenters the map and refreshes the menu through
            // onPrepareOptionsMenu.
            mapScreen.recenter();

            invalidateOptionsMenu(); // Update menu items visibility
        } else {
            // Request permission
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    1);
        }
    }

    private void stopRecording() {
        if (mapScreen == null) {
            return;
        }

        // Location updates stop before the session does; onRecordingStopped then resets the state
        // and the title.
        mapScreen.stopLocationUpdates();

        // Stop session
        session.stopSession();

        // Update UI
        onRecordingStopped();
        invalidateOptionsMenu(); // Update menu items visibility
    }

    private void updateSensitivityBar() {
        SeekBar seeker = (SeekBar) findViewById(R.id.quick_sensitivity_bar);
        if (seeker != null) {
            // Setting 4 holds the quick sensitivity value; the cast to int drops any fraction.
            seeker.setProgress((int) settings.getValue(4));
        }
        updateStatus();
    }

    private void updateSonarView() {
        SonarViewFragment sonarView = (SonarViewFragment) getSupportFragmentManager().findFragmentById(R.id.sonarview);
        sonarView.updateRxRate();
    }

    private void updateSonarBackground() {
        SonarViewFragment sonarView = (SonarViewFragment) getSupportFragmentManager().findFragmentById(R.id.sonarview);
        // Passes the session's current background color so the sonar view can set its text alpha.
        sonarView.applyTextAlpha(session.getCurrentBackgroundColor());
    }

    public void releaseResources() {
        // Setting STOPPED first means a timer message already being handled does not reschedule.
        recordingState = RecordingState.STOPPED;
        // Each step has its own try so one failure does not skip the rest. The fields nulled
        // afterwards make later handler or session access throw NullPointerException, which onStop
        // and onSettingChanged catch.
        try { visibilityModes.clear(); } catch (Exception e) { }
        try { uiHandler.removeCallbacksAndMessages(null); } catch (Exception e) { }
        try { settings.release(); } catch (Exception e) { }
        try { getApplicationContext().unregisterReceiver(networkReceiver); } catch (Exception e) { }
        try { session.clear(); } catch (Exception e) { }
        session = null;
        uiHandler = null;
        networkReceiver = null;
        optionsMenu = null;
        visibilityModes = null;
    }

    public void updateMapSettings()    {
        // Sonar-only mode disables the location component, passing whether the session is
        // recording; map and split modes enable it. Failures, such as a null fragment, are logged.
        switch (getScreenMode())   {
            case SONAR_FULLSCREEN:
                try {
                    recordingFragment.disableLocationComponent(getSession().isRecording());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MAP_FULLSCREEN:
            case SPLIT_SCREEN:
                try {
                    recordingFragment.enableLocationComponent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void seekTo(long newPos) {
        // The live session's time bar stays hidden, so there is no position to follow here.
    }

    @Override
    public void onSonarTouched() {
        // Touching the sonar hides the quick sensitivity panel if it is showing.
        View quickSensitivityPanel = findViewById(R.id.quick_sensitivity_panel);
        if (quickSensitivityPanel != null && quickSensitivityPanel.getVisibility() != View.GONE) {
            quickSensitivityPanel.setVisibility(View.GONE);
        }
    }

    public ScreenMode getScreenMode() {
        // The last element of the queue is the current mode; an empty queue reports UNDEFINED.
        ScreenMode screenMode = visibilityModes.size() == 0 ? ScreenMode.UNDEFINED : visibilityModes.getLast();
        Log.d(TAG, "Actual visibility mode: " + screenMode.name());
        return screenMode;
    }

    public int getPaletteId() {
        // Setting 16 is read as the palette id and truncated to int.
        return (int) settings.getValue(16);
    }

    @Override
    public NativeSettings getSettings()    {
        return settings;
    }

    public float getAuxiliaryStatus() {
        // Reads status value 3 from the session, or 0 when there is no session. updateStatus
        // passes this value to the map as its depth.
        return session != null ? session.auxiliaryStatusValue(3) : 0;
    }

    /**
     * Returns the same session as getSession; both return null after releaseResources.
     */
    public ClientSession getClientSession() {
        return session;
    }

    @Override
    public ClientSession getSession() {
        return session;
    }

    @Override
    public void onPermissionResult(boolean granted) {
    }

    public void onSessionSaved(long timestamp) {
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    protected synchronized void onRecordingStopped() {
        // Cancels the pending timer tick and restores the preset title that the timer replaced.
        uiHandler.removeMessages(1);
        recordingState = RecordingState.STOPPED;
        updateTitle();
    }
    /**
     * Loads preset from intent.
     *
     * @return Return {@code true} if new preset is same as old {@code preset}
     */
    protected boolean loadPreset() {
        // Stays false if reading the extra fails.
        boolean status = false;

        try {
            Intent intent = getIntent();
            DeviceMode newMode = intent.getParcelableExtra(PresetConfigurationExtra);
            // The comparison runs before the assignment, so it tells whether the intent's preset
            // equals the previous one. On the first load, the previous preset is null.
            status = ModeList.sameMode(newMode, preset);

            preset = newMode;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the preset falls back to proEchoMode and false is returned, so
            // startSession rebuilds the settings.
            preset = ModeList.proEchoMode; // Set default data
        }

        return status;
    }
    protected void bindViews() {
        // Must run after setContentView. initMapFragment reads the preset, which is why loadPreset
        // comes first in onCreate.
        contentLayout = (LinearLayout) findViewById(R.id.throling_content);
        mapContainer = findViewById(R.id.mapFragment);
        initMapFragment();
    }

    public ScreenMode loadSavedMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_APPEND);
        // One ordinal is stored per preset key, defaulting to 0 (UNDEFINED). An ordinal outside
        // the enum would throw ArrayIndexOutOfBoundsException.
        return ScreenMode.values()[prefs.getInt(preset.getKey(), 0)];
    }

    /**
     * Toggles the panel. It opens only when session setting 4 is enabled, while closing is
     * unconditional.
     */
    public void quickSensitivityPanelToggleClicked(View v) {
        View quickSensitivityPanel = findViewById(R.id.quick_sensitivity_panel);
        if (quickSensitivityPanel != null) {
            if (quickSensitivityPanel.getVisibility() == View.GONE) {
                if (session.isSettingEnabled(4)) {
                    quickSensitivityPanel.setVisibility(View.VISIBLE);
                }
            } else {
                quickSensitivityPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateStatus() {
        // With no session, for example after releaseResources, there is nothing to show.
        if (session == null) {
            return;
        }

        SonarViewFragment sonarView = (SonarViewFragment) getSupportFragmentManager().findFragmentById(R.id.sonarview);
        sonarView.updateStatus(session, preset);

        if (mapScreen != null) {
            mapScreen.setDepth(getAuxiliaryStatus());
        }
    }

    protected void startRecordingTimer() {
        // The first tick comes after 100 ms and later ones every 1000 ms through message 1.
        // Removing pending ticks first keeps a single chain running.
        recordingState = RecordingState.RECORDING;
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 100);
    }

    public ContentValues saveScreenMode(Context context)   {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_APPEND);
        SharedPreferences.Editor editor = prefs.edit();

        // Stores the current mode's ordinal under the preset key; commit writes synchronously.
        editor.putInt(preset.getKey(), getScreenMode().ordinal());
        editor.commit();

        return null;
    }

    protected void restoreScreenMode()    {
        Log.e(TAG, "switchScreenModeToSavedState");
        ScreenMode mode = loadSavedMode(this);

        // Default mode is chosen only once, until the next resume
        if (!modeLoaded && !sonarForced) {
            // Example: a demonstration session with the trolling preset first gets
            // SONAR_FULLSCREEN. The trolling branch is then skipped because sessionType is 1, and
            // the else-if sets SONAR_FULLSCREEN again because trolling is not proEcho. A device
            // session with proEcho keeps its saved mode.
            if (sessionType == 1) {
                mode = ScreenMode.SONAR_FULLSCREEN; // Don't show the map in demonstration mode
            }
            sonarForced = sessionType == 1;

            if (sessionType != 1 && ModeList.sameMode(preset, ModeList.trollingMode)) {
                mode = ScreenMode.SPLIT_SCREEN;
            } else if (!ModeList.sameMode(preset, ModeList.proEchoMode)) {
                // Force SONAR_FULLSCREEN mode for all modes except trolling and proEcho
                mode = ScreenMode.SONAR_FULLSCREEN;
            }

            modeLoaded = true;
        }

        Log.d(TAG, "Loaded visibility mode: " + mode.name());

        // UNDEFINED, such as a saved ordinal 0 for proEcho, leaves the layout as it is.
        if (mode == ScreenMode.UNDEFINED) {
            return;
        }

        // Rotates until the queue's last element matches, and each step saves the mode and
        // refreshes the menu. All three modes are in the queue, so at most three rotations reach
        // any of them.
        while (mode != getScreenMode()) {
            cycleScreenMode();
        }

        updateMapSettings();
    }

    // Cycle through various visibility modes
    ScreenMode cycleScreenMode() {
        // The queue is filled lazily, on the first rotation.
        initVisibilityModes();

        // Moves the head to the tail, and that element becomes the current mode returned below.
        ScreenMode mode = visibilityModes.poll();
        visibilityModes.add(mode);

        switch (mode) {
            case SONAR_FULLSCREEN:
                // Only the map container's weight changes: 10000 for sonar-only, 1 for split and
                // 0.001 for map-only.
                setMapWeight(10000);
                break;
            case SPLIT_SCREEN:
                showMapIfHidden();
                setMapWeight(1);
                break;
            case MAP_FULLSCREEN:
                showMapIfHidden();
                setMapWeight(0.001f);
                break;
            default:
                break;
        }

        // The menu refresh updates the show-map icon, and saving records the new mode for this
        // preset.
        invalidateOptionsMenu(); // Update menu options
        saveScreenMode(this);
        updateMapSettings();
        return mode;
    }

    protected void setMapWeight(float weight) {
        // Builds new params that keep the width and height but carry the new weight, instead of
        // editing the old object.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
        params = new LinearLayout.LayoutParams(params.width, params.height, weight);
        mapContainer.setLayoutParams(params);
    }

    @Override
    public void onSettingChanged(String tag) {
        // A palette change recolours the sonar background and passes the new palette id to the
        // map.
        if ("palette".equals(tag)) {
            updateSonarBackground();
            if (recordingFragment != null) {
                recordingFragment.updatePaletteId(getPaletteId());
            }
        }

        if ("user_level".equals(tag)) {
            updateSensitivityBar();
        }

        try {
            // A nonzero setting 6 shows wifi statistics and starts the rx-rate refresh, with the
            // first tick after 1000 ms; zero stops the refresh and hides the statistics.
            // hasMessages keeps a second chain from starting.
            if (settings.getValue(6) != 0) {
                if (!uiHandler.hasMessages(2)) {
                    uiHandler.sendEmptyMessageDelayed(2, 1000);
                }
                ((SonarViewFragment) getSupportFragmentManager().findFragmentById(R.id.sonarview)).showWifiStatistics();
            } else {
                uiHandler.removeMessages(2);
                ((SonarViewFragment) getSupportFragmentManager().findFragmentById(R.id.sonarview)).hideWifiStatistics();
            }
        } catch (NullPointerException e)    {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            // Portrait stacks the content vertically, and landscape lays it out horizontally.
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Disabled while this screen is in front; onPause and onStop enable it again unless the
        // main menu is finishing.
        WifiDevice.enabled = false;

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // Order matters here: the session comes before the settings, the content view before any
        // findViewById, and loadPreset before bindViews.
        createSession();

        setContentView(R.layout.activity_client_session);

        loadPreset();

        setupToolbar();

        bindViews();

        settings = new NativeSettings(this, preset, this);

        settings.pushAllToBridge();
        settings.applyPreset();
        // The settings are pushed and applied before they become the session's storage.
        session.setSettingStorage(settings);

        updateSonarBackground();
        updateSensitivityBar();

        SeekBar seeker = (SeekBar) findViewById(R.id.quick_sensitivity_bar);
        if (seeker != null) {
            seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Only user drags write setting 4, so setProgress in updateSensitivityBar
                        // does not feed back into the settings.
                        settings.setValue(4, progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        updateStatus();

        initLocationHelper();

        // Register network broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(NetworkBroadcastReceiver.NETWORK_CHANGE_ACTION);
        filter.addAction(NetworkBroadcastReceiver.ACTION_SHUTDOWN_CLIENT_SESSION_ACTIVITY);
        // Registered on the application context; releaseResources unregisters it from that same
        // context.
        getApplicationContext().registerReceiver(networkReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        // Kept so that updateMapVisibility can change menu items outside onPrepareOptionsMenu.
        optionsMenu = menu;
        return ret;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the map visible, the volume keys detach the map renderer and are consumed;
        // otherwise they get the normal handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && mapContainer.getVisibility() == android.view.View.VISIBLE) {
            Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.mapFragment);
            if (oldFragment != null && oldFragment instanceof DepthMapRecordingFragment) {
                ((DepthMapRecordingFragment) oldFragment).detachMapRenderer();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume and startSession read the new extras.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBackAction();
                return true;
            case R.id.menuitem_record:
                // Starting a recording from sonar-only first rotates to the next mode, split, so
                // the map becomes visible.
                if (getScreenMode() == ScreenMode.SONAR_FULLSCREEN) {
                    cycleScreenMode();
                }

                startRecording();
                return true;
            case R.id.menuitem_stop:
                stopRecording();
                return true;
            case R.id.menuitem_hide_map:
            case R.id.menuitem_show_map:
                cycleScreenMode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        if (!MainMenuActivity.finishing) {
            WifiDevice.enabled = true;
        }
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        if (!ret) {
            return false;
        }

        // Presets without a map hide the record, stop, map and settings items and skip restoring
        // the mode.
        if (preset.hidesMap()) {
            updateMenuItems(menu, false, false, false, false);
            menu.findItem(R.id.menuitem_show_map).setVisible(false);
            menu.findItem(R.id.menuitem_hide_map).setVisible(false);
            menu.findItem(R.id.menuitem_show_map).setVisible(false);

            menu.findItem(R.id.menuitem_settings).setVisible(false);
            return true;
        }

        // With a map, menu state follows its loading and following status; without one, the record
        // item is shown.
        if (mapScreen != null) {
            updateMapVisibility();
        } else {
            updateMenuItems(menu, true, false, true, false);
        }

        // Runs on every menu preparation. cycleScreenMode saves its mode before invalidating the
        // menu, so the mode loaded here already matches and no further rotation follows.
        restoreScreenMode();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode == 1 used when requesting WRITE_EXTERNAL_STORAGE permission
        if (requestCode == 1
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }

        // Forward the result to the map screen
        if (mapScreen != null) {
            // Forwarded for every request code, so the map can handle its own permission requests.
            mapScreen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        WifiDevice.enabled = false;
        super.onResume();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The back action comes from the BACK_ACTION extra, defaulting to ordinal 0. Without
            // extras, the previous value stays.
            backAction = BackAction.values()[bundle.getInt("BACK_ACTION", 0)];

            Intent parentIntent = getParentActivityIntent();
            Log.d(TAG, parentIntent.getComponent().getShortClassName() + ", back action: " + backAction);
        }

        startSession();
        Log.i(TAG, "onResume: " + recordingState);

        // While the main menu is finishing, the reconnect, menu refresh, timer and mode restore
        // are skipped.
        if (MainMenuActivity.finishing) {
            return;
        }

        if (!demoSession) {
            // Device sessions restart the connection on every resume; demonstration sessions skip
            // this.
            WifiDevice.restartConnection();
        }

        try {
            // Only moves the state up to RECORDING; a session that is not recording keeps the
            // existing state.
            recordingState = session.isRecording() ? RecordingState.RECORDING : recordingState;
        } catch (NullPointerException e)   {
        }

        invalidateOptionsMenu(); // Update menu items visibility

        if (recordingState == RecordingState.RECORDING) {
            startRecordingTimer();
        }

        // A true modeLoaded means the default was applied before, and clearing it runs the
        // default-mode step again.
        if (modeLoaded) {
            modeLoaded = false;
            restoreScreenMode();
        }
    }

    @Override
    protected void onStop() {
        try {
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
            // Removes pending timer and rx messages, and message 3 removes message 2 once more
            // when it is handled.
            uiHandler.sendEmptyMessage(3);
            if (!MainMenuActivity.finishing) {
                WifiDevice.enabled = true;
            }
        } catch (NullPointerException ignored) { }
        super.onStop();
    }

    /**
     * Network callback instance
     */
    public class NetworkBroadcastReceiver extends BroadcastReceiver {

        /**
         * Network changes action
         */
        public static final String NETWORK_CHANGE_ACTION = "ru.telvevan.network.state";

        /**
         * Ru.telvevan control intents
         */
        public static final String NETWORK_CONTROL_ACTION = "ru.telvevan.control.command";

        /**
         * Shutdown client session activity intent
         */
        public static final String ACTION_SHUTDOWN_CLIENT_SESSION_ACTIVITY = NETWORK_CONTROL_ACTION + "SHUTDOWN_CLIENT_SESSION_ACTIVITY";

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Broadcast action: " + action);

            try {
                // Switching on a null action throws NullPointerException, which the catch logs.
                switch (action) {
                    // Network state changed
                    case NETWORK_CHANGE_ACTION:
                        // Tells the session the sonar connection is up; a null session throws, and
                        // the catch below handles it.
                        getSession().sonarConnectionEstablished();
                        break;
                    case ACTION_SHUTDOWN_CLIENT_SESSION_ACTIVITY:
                        // The shutdown broadcast closes this activity.
                        ClientSessionActivity.this.finish();
                        break;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
