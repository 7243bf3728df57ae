/*
 * Java side of a native session that renders frames and takes gestures, setting changes and status
 * queries. Most methods are native and act on the session whose handle the constructor stores. The
 * Java code itself tracks only a recording state and a start timestamp. startSession and
 * sonarConnectionEstablished move the state to RECORDING and stamp the time, stopSession resets
 * both, and the recording-time getters derive their values from them. A NativeSettings reference
 * is held for callers and dropped by clear or destroy.
 */
package ru.telvevan.portableclient;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import ru.telvevan.androidclient.NativeSettings;
import ru.telvevan.androidclient.RecordingState;
import ru.telvevan.androidclient.WifiDevice;
import ru.telvevan.androidclient.maps.util.TimeUtils;
import ru.telvevan.praktik.R;

public final class ClientSession {

    /**
     * Setting identifiers passed to getSettingValue, setSettingValue and isSettingEnabled.
     */
    public static final int SETTING_DISPLAY_SCALE = 0;
    public static final int SETTING_DEAD_ZONE = 1;
    public static final int SETTING_IN_AIR_MODE = 2;
    public static final int SETTING_SHOW_FISH_ICONS = 3;
    public static final int SETTING_USER_LEVEL = 4;
    public static final int SETTING_EXTENDED_DISPLAY = 5;
    public static final int SETTING_DEVELOPMENT_ENABLE = 6;
    public static final int SETTING_DEVELOPMENT_FISH_SIZE_ADJUST = 7;
    public static final int SETTING_DEVELOPMENT_FISH_THRESHOLD = 8;
    public static final int SETTING_ZOOM_MODE = 9;
    public static final int SETTING_ZOOM_OFFSET = 10;
    public static final int SETTING_ZOOM_DEPTH = 11;
    public static final int SETTING_DEVELOPMENT_OPERATING_FREQUENCY = 12;
    public static final int SETTING_DEVELOPMENT_DISPLAY_GAIN = 13;
    public static final int SETTING_DEVELOPMENT_DISPLAY_THRESHOLD = 14;
    public static final int SETTING_DEVELOPMENT_DUTY_CYCLE = 15;
    public static final int SETTING_PALETTE = 16;
    public static final int SETTING_DEPTH_MARK_POSITION = 17;
    public static final int SETTING_LOW_EXCITATION_MODE = 18;
    public static final int SETTING_NOISE_SUPPRESSION = 19;
    public static final int SETTING_INDICATOR_BRIGHTNESS = 20;
    public static final int SETTING_DISPLAY_OBJECTS_WITH_FISH = 21;
    public static final int SETTING_BATTERY_REPORTING = 22;
    public static final int SETTING_EXTRA_SETTINGS_AVAILABLE = 23;
    
    /**
     * Status identifiers passed to hasAuxiliaryStatus and auxiliaryStatusValue; startSession
     * checks this first one to decide whether to wait for a connection.
     */
    public static final int AUXILIARY_STATUS_CONNECTION_ESTABLISHEMENT_IN_PROGRESS = 0;
    public static final int AUXILIARY_STATUS_BATTERY_LEVEL = 1;
    public static final int AUXILIARY_STATUS_TEMPERATURE = 2;
    public static final int AUXILIARY_STATUS_DEPTH = 3;
    public static final int AUXILIARY_STATUS_TEST_MODE = 4;
    public static final int AUXILIARY_STATUS_SIGNAL_LEVEL = 5;
    public static final int AUXILIARY_STATUS_FIRMWARE_UPDATE = 6;
    public static final int AUXILIARY_STATUS_FIRMWARE_UPDATE_PROGRESS = 7;
    public static final int AUXILIARY_STATUS_BATTERY_AC_STATUS = 8;
    public static final int AUXILIARY_STATUS_BATTERY_TEMPERATURE = 9;
    public static final int AUXILIARY_STATUS_BATTERY_VOLTAGE = 10;
    public static final int AUXILIARY_STATUS_BATTERY_NOMINAL_AVAILABLE_CAPACITY = 11;
    public static final int AUXILIARY_STATUS_BATTERY_FULL_AVAILABLE_CAPACITY = 12;
    public static final int AUXILIARY_STATUS_BATTERY_REMAINING_CAPACITY = 13;
    public static final int AUXILIARY_STATUS_BATTERY_FULL_CHARGE_CAPACITY = 14;
    public static final int AUXILIARY_STATUS_BATTERY_AVERAGE_CURRENT = 15;
    public static final int AUXILIARY_STATUS_BATTERY_STANDBY_CURRENT = 16;
    public static final int AUXILIARY_STATUS_BATTERY_MAX_LOAD_CURRENT = 17;
    public static final int AUXILIARY_STATUS_BATTERY_REMAINING_TIME = 18;
    public static final int AUXILIARY_STATUS_BATTERY_STATE_OF_CHARGE = 19;
    public static final int AUXILIARY_STATUS_BATTERY_BOARD_TEMPERATURE = 20;
    public static final int AUXILIARY_STATUS_BATTERY_STATE_OF_HEALTH = 21;
    public static final int AUXILIARY_STATUS_FOOTPRINT = 22;
    public static final int AUXILIARY_STATUS_FISH_DETECTED = 23;
    public static final int AUXILIARY_STATUS_FLOOR_ECHO_STRENGTH = 24;
    
    private static final String LOG_TAG = "ClientSession";
    
    /**
     * Sentinel for timestamp, meaning that no start time has been stamped.
     */
    public static final long UNDEFINED = -1;
    
    /**
     * Handle given by the constructor; no Java code here reads it.
     */
    private long m_nativeInstance;
    private NativeSettings settingStorage;
    /**
     * SystemClock.elapsedRealtime reading taken when recording time starts counting, or UNDEFINED.
     */
    private long timestamp = UNDEFINED;
    /**
     * Package-private, so other classes in this package can read or set it directly; only
     * RECORDING counts as not waiting.
     */
    RecordingState sessionState = RecordingState.UNDEFINED;

    static {
        // Loads the native library before any native method of this class can run.
        NativeLoader.loadLibrary();
    }

    public native float auxiliaryStatusValue(int statusValueIdentifier);
    
    public ClientSession(long nativeInstance) {
        m_nativeInstance = nativeInstance;
    }

    /**
     * Only drops the settings reference; the native session stays alive.
     */
    public void clear() {
        settingStorage = null;
    }

    public native void continueScaleGesture(float focusX, float focusY, float currentSpanX, float currentSpanY);

    public native long currentTimePosition();

    public void destroy() {
        clear();
        nativeDestructor();
    }

    public native void endScaleGesture(float focusX, float focusY, float currentSpanX, float currentSpanY);

    public native void executeDiagnosticCommand(final String command);
    
    @Override
    protected void finalize() throws Throwable {
        // Also runs nativeDestructor when the garbage collector reclaims the object, whether or
        // not destroy was called.
        super.finalize();
        nativeDestructor();
    }

    public native float getCurrentBackgroundColor();
    
    /**
     * Milliseconds since timestamp; for example, a stamp at 10000 read at 12500 gives 2500. The
     * result is a duration only once startSession or sonarConnectionEstablished has set timestamp.
     */
    public long getSessionRecordingTime() { return SystemClock.elapsedRealtime() - timestamp; }

    public String getSessionFormattedRecordingTime(final Context context) {
        // Shows the waiting-for-sensor string in every state except RECORDING, and the formatted
        // elapsed time otherwise.
        return isWaitingForDataProviders() ? context.getResources().getString(R.string.waiting_for_sensor_connection) : TimeUtils.formatDuration(getSessionRecordingTime());
    }
    
    public RecordingState getSessionState() { return sessionState; }

    public NativeSettings getSettingStorage() { return settingStorage; }

    public native float getSettingValue(int settingIdentifier);

    public native void handleScrollGesture(float currentX, float currentY);
    
    public native boolean handleTapGesture(final float tapX, final float tapY);
    
    public native boolean hasAuxiliaryStatus(int statusIdentifier);
    
    public native boolean isRecording();
    
    public native boolean isSettingEnabled(final int settingIdentifier);
    
    /**
     * True for any state other than RECORDING, such as WAITING, STOPPED or UNDEFINED.
     */
    public boolean isWaitingForDataProviders() { return sessionState != RecordingState.RECORDING; }

    public native boolean isTimePositionSupported();

    public native long maximumTimePosition();

    public native long minimumTimePosition();
    
    private native void nativeDestructor();

    public native void renderFrame(long interpolationTimestamp);
    
    public native void renderSizeChanged(int newWidth, int newHeight);

    public native void renderSurfaceCreated(IPlatformSessionSupport platformSessionSupport);
    
    public native void renderSurfaceDestroyed();
    
    public native boolean requiresContinuousUpdates();

    public native void resumeSession();

    public native void setCurrentTimePosition(long milliseconds);

    public void setSettingStorage(NativeSettings settingStorage) { this.settingStorage = settingStorage; }

    public native void setSettingValue(int settingIdentifier, float newValue);

    /**
     * Starts the clock on the first connection only: while waiting it stamps the current time and
     * switches to RECORDING, and later calls in RECORDING change nothing, so the duration keeps
     * counting from the first connection.
     */
    public void sonarConnectionEstablished() {
        if (isWaitingForDataProviders()) {
            timestamp = SystemClock.elapsedRealtime();
            sessionState = RecordingState.RECORDING;
        }
    }
    
    public native void startRecording(IPlatformFile recordingOutput);
    
    public native boolean startScaleGesture(float focusX, float focusY, float currentSpanX, float currentSpanY);

    public void startSession(final IPlatformFile recordingOutput, final boolean forceRecording) {
        // Picks the starting state before native recording begins. It is WAITING by default and
        // becomes RECORDING when WifiDevice.getState() returns 4, when forceRecording is set, or
        // when the native session reports no connection-establishment status; any one of these is
        // enough.
        sessionState = RecordingState.WAITING;
        if (WifiDevice.getState() == 4 || forceRecording)
            sessionState = RecordingState.RECORDING;
        // A sensor already connected over another transport (BLE) shows no connection status.
        if (!hasAuxiliaryStatus(AUXILIARY_STATUS_CONNECTION_ESTABLISHEMENT_IN_PROGRESS))
            sessionState = RecordingState.RECORDING;
        Log.i(LOG_TAG, "Session started");
        // The state is chosen before this call and timestamp is set after it returns, so the clock
        // starts after native start-up work.
        startRecording(recordingOutput);
        // A waiting session always gets a fresh stamp, which sonarConnectionEstablished later
        // replaces. A session that starts as RECORDING keeps any existing stamp and gets a new one
        // only if timestamp is still UNDEFINED, as it is after stopSession.
        if (sessionState != RecordingState.RECORDING || timestamp == UNDEFINED)
            timestamp = SystemClock.elapsedRealtime();
    }
    
    public native void stopRecording();

    public void stopSession() {
        // Clears the clock and marks the session STOPPED before native recording stops, so the
        // getters report waiting from this point on.
        timestamp = UNDEFINED;
        sessionState = RecordingState.STOPPED;
        stopRecording();
    }

    public native void suspendSession();

    public native boolean validateScrollFocalPoint(float x, float y);
}
