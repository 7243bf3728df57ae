/*
 * Robolectric tests that drive ClientSessionActivity end to end. Each test reaches the screen
 * through intents made by clicking the real launcher screens, and calls the GL renderer by hand.
 * Samples come from demo replay or from BleSonarDevice and WifiSonarDevice, location fixes go in
 * through the shadow LocationManager, and stored maps are read back through MapDao. The main
 * looper is paused, so looper time moves only through idle(). Work on real threads (sockets,
 * database) is awaited with waitFor, which interleaves real sleeps with looper time. Session
 * values are checked against lines of demo.bnscap, and the controller field that start() sets is
 * what the lifecycle calls act on.
 */
package ru.telvevan.androidclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.*;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.*;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ru.telvevan.androidclient.ClientSessionActivity.ScreenMode;
import ru.telvevan.androidclient.maps.DepthMapFixture;
import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.androidclient.maps.presenter.DepthMapRecordingFragment;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.view.depthmap.DepthMapActivity;
import ru.telvevan.androidclient.maps.view.extra.ExtraSettingsActivity;
import ru.telvevan.androidclient.maps.view.selectdepthmap.SelectDepthMapActivity;
import ru.telvevan.portableclient.ClientSession;
import ru.telvevan.praktik.R;
import standin.BleSonarDevice;
import standin.WifiSonarDevice;

@RunWith(RobolectricTestRunner.class)
public class ClientSessionActivityTest {
    static final String WIFI = "wifi:aa:bb:cc:dd:ee:ff!mayak-1234";
    /**
     * The demo recording also feeds the device tests, and isSample compares session values against
     * its lines; the path is relative, so it resolves against the test process's working
     * directory.
     */
    static final File SAMPLES = new File("src/main/assets/demo.bnscap");
    /**
     * Each start call sets this, so pauseAndResume and the lifecycle calls in tests act on the
     * most recently started screen only.
     */
    private ActivityController<ClientSessionActivity> controller;

    @Before
    public void resetProcessState() {
        // Process-wide singletons outlive the application of the previous test.
        ReflectionHelpers.setStaticField(LocationProvider.class, "instance", null);
        // WifiDevice's state goes back to 0 and its instance to null before each test, so every
        // test starts from the same values whatever the previous one left.
        ReflectionHelpers.setStaticField(WifiDevice.class, "state", 0);
        WifiDevice.instance = null;
    }

    /** Starts the session screen by the app's intent, then plays the GL host's part. */
    ClientSessionActivity start(Intent intent) {
        // setup runs create, start, post-create and resume and then makes the window visible, so
        // the views are laid out before the renderer is called.
        controller = Robolectric.buildActivity(ClientSessionActivity.class, intent).setup();
        // Robolectric runs no GL thread, so the renderer is taken out of the GLSurfaceView and
        // called in the order a real surface would use: created, resized to 320 by 240, then one
        // frame.
        GLSurfaceView.Renderer gl = ReflectionHelpers.getField(controller.get().findViewById(R.id.sonarview_gl), "mRenderer");
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 320, 240);
        gl.onDrawFrame(null);
        // idle(0) then runs the main-looper tasks already due, including any those calls posted,
        // before the screen is returned.
        idle(0);
        return controller.get();
    }

    static Intent demo() {
        // Clicking the view at index 1 of the landing screen's root layout starts the demo
        // session; the started intent is returned rather than followed, so start() decides when
        // the session screen is built.
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        ((ViewGroup) ((ViewGroup) landing.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        return shadowOf(landing).getNextStartedActivity();
    }

    /** The intent SessionLauncher sends for the saved device from the given screen and button. */
    static Intent launch(String device, Class<? extends Activity> from, int button) {
        // commit, not apply, so the preference is written before the screen that reads it on click
        // is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("saved_device", device).commit();
        Activity screen = Robolectric.setupActivity(from);
        // The click goes through the app's own launcher code, so the intent carries exactly what a
        // user's tap would send.
        screen.findViewById(button).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    static void idle(long ms) {
        // The main looper's clock moves forward by ms and every task due by then runs, so idle(0)
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits a bounded time for work on real threads (socket, database) and the looper. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms real sleep plus 20 ms of looper time, about 5 s real and 10 s
        // looper time, give real threads time to finish and their posted callbacks time to run;
        // the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T> T io(Callable<T> query) {
        // The query runs on an RxJava io thread while the caller blocks, which keeps database work
        // off the looper thread the test runs on; an error from the query is rethrown here.
        return Single.fromCallable(query).subscribeOn(Schedulers.io()).blockingGet();
    }

    static void menu(Activity a, int item) {
        // performIdentifierAction returns true only when something handled the item, so a missing
        // or unhandled item fails right away.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0));
        idle(0);
    }

    static String title(ClientSessionActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    /** The title shows the running recording clock. */
    static void assertClock(ClientSessionActivity a) {
        // The title must have the HH:MM:SS shape and have moved past zero: 00:00:02 passes, while
        // 00:00:00 or a plain text title fails.
        assertTrue(title(a), title(a).matches("\\d\\d:\\d\\d:\\d\\d") && !title(a).equals("00:00:00"));
    }

    /** Depth, temperature and battery of the session, as a sample line gives them. */
    static String sample(ClientSession s) {
        // Locale.ROOT keeps '.' as the decimal mark, so values 4.5, 15.0 and 80.0 at indices 3, 2
        // and 1 give "4.50 15.0 80", the same text that a sample line ends with.
        return String.format(Locale.ROOT, "%.2f %.1f %.0f", s.auxiliaryStatusValue(3), s.auxiliaryStatusValue(2), s.auxiliaryStatusValue(1));
    }

    static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    static boolean isSample(String fields) throws Exception {
        // Matching with a leading space keeps "4.50 15.0 80" from matching a line that ends "14.50
        // 15.0 80"; the whole file is read again on every call.
        return lines(SAMPLES).stream().anyMatch(line -> line.endsWith(" " + fields));
    }

    /** Menu record: storage permission, then the answer to "add to an existing map?". */
    static void record(ClientSessionActivity a, int answer) {
        // Location is granted first, so the only request the record item makes is for storage,
        // which is asserted and then granted.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu(a, R.id.menuitem_record);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The shadow only records the request without answering it, so the test grants it and
        // delivers the result itself; 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        // The question dialog appears once the result is handled; in these tests BUTTON_NEGATIVE
        // leads to the new-map name dialog and BUTTON_POSITIVE to the map selector.
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        idle(0);
    }

    /** Types a name (null keeps the default) into the map name dialog once it shows, and saves. */
    static String nameDialog(Activity a, String name) throws InterruptedException {
        // The name dialog can appear only after work on other threads, so the helper polls for it;
        // the returned title tells callers which of the two name dialogs it was.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("") != null);
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("");
        String title = ((TextView) dialog.getDialog().findViewById(R.id.title_dialog)).getText().toString();
        // Leaving the field untouched keeps the name the dialog filled in itself.
        if (name != null)
            ((EditText) dialog.getDialog().findViewById(R.id.name_edit_text)).setText(name);
        dialog.getDialog().findViewById(R.id.save_button).performClick();
        idle(0);
        // Saving must dismiss the fragment; if it is still added, the save was refused.
        assertFalse(dialog.isAdded());
        return title;
    }

    static void fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The same fix goes to every provider, so whichever one the app listens to receives it.
        for (String provider : manager.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // Both wall time and elapsed-realtime nanos are set, because Location needs both to
            // count as complete, and both are current so the fix is fresh.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
        // idle(0) delivers the listener callbacks that the shadow queued on the main looper.
        idle(0);
    }

    static DepthMapRecordingFragment map(ClientSessionActivity a) {
        // This is the map-pane fragment; tests read its depthValue field to see the depth the
        // screen last received.
        return (DepthMapRecordingFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
    }

    @Test
    public void demoReplaysItsRecordingOnTheSonarOnlyScreen() throws Exception {
        ClientSessionActivity a = start(demo());
        // One second of looper time lets the demo replay feed samples to the session.
        idle(1000);
        ClientSession session = a.getSession();
        String first = sample(session);
        assertTrue(first, isSample(first));
        // The map pane's depthValue must equal the session's value at index 3, which shows that
        // the screen follows the latest sample.
        assertEquals(session.auxiliaryStatusValue(3), (float) ReflectionHelpers.getField(map(a), "depthValue"), 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sensitivityDisplay).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.connection_spinner).getVisibility());
        // Two more seconds must bring a different sample, still one taken from the file, and the
        // pane must follow it.
        idle(2000);
        assertNotEquals(first, sample(session));
        assertTrue(isSample(sample(session)));
        assertEquals(session.auxiliaryStatusValue(3), (float) ReflectionHelpers.getField(map(a), "depthValue"), 0);
        assertEquals(ScreenMode.SONAR_FULLSCREEN, a.getScreenMode());
    }

    /** Waiting for the sensor, a recording started, then the device connects. */
    void awaitDeviceThenClock(ClientSessionActivity a, Callable<?> connect) throws Exception {
        // No sensor is connected yet, so the spinner shows while recording starts and the map is
        // named.
        assertEquals(View.VISIBLE, a.findViewById(R.id.connection_spinner).getVisibility());
        record(a, DialogInterface.BUTTON_NEGATIVE);
        nameDialog(a, "Lake");
        // The title stays on the waiting message instead of the clock while no samples arrive.
        idle(1500);
        assertEquals(a.getString(R.string.waiting_for_sensor_connection), title(a));
        connect.call();
        // A nonzero value at index 3 marks the first sample arriving from the device.
        waitFor(() -> a.getSession().auxiliaryStatusValue(3) != 0);
        assertTrue(isSample(sample(a.getSession())));
        assertEquals(View.GONE, a.findViewById(R.id.connection_spinner).getVisibility());
        idle(2000);
        assertClock(a);
    }

    @Test
    public void wifiDeviceSessionStartsTheClockOnceConnected() throws Exception {
        // try-with-resources closes the Wi-Fi sonar when the test ends, whether it passes or
        // fails.
        try (WifiSonarDevice sonar = new WifiSonarDevice(SAMPLES)) {
            sonar.start();
            ClientSessionActivity a = start(launch(WIFI, QuickStartActivity.class, R.id.trolling_item));
            awaitDeviceThenClock(a, () -> {
                // Joining the network is the connect step, and it happens only after the session
                // is already waiting.
                WifiSonarDevice.joinNetwork("mayak-1234");
                return null;
            });
        }
    }

    static BleSonarDevice bleSonar(InputStream samples, boolean advertising) throws Exception {
        // Bluetooth is turned on before the device is made; a device made without advertising
        // stays unseen until startAdvertising, which lets a test start the session first.
        BleSonarDevice.enableBluetooth();
        BleSonarDevice sonar = new BleSonarDevice("00:11:22:33:44:55", "mayak-77", samples);
        if (advertising)
            sonar.startAdvertising();
        return sonar;
    }

    @Test
    public void bleDeviceSessionStartsTheClockOnceConnected() throws Exception {
        BleSonarDevice sonar = bleSonar(new FileInputStream(SAMPLES), false);
        // Advertising starts only in the connect step, so the session first has to wait for the
        // sensor.
        awaitDeviceThenClock(start(launch(sonar.uri(), QuickStartActivity.class, R.id.trolling_item)), () -> {
            sonar.startAdvertising();
            return null;
        });
        sonar.close();
    }

    @Test
    public void aPausedSessionKeepsItsSamplesButTellsTheScreenNothing() throws Exception {
        BleSonarDevice sonar = bleSonar(new FileInputStream(SAMPLES), true);
        ClientSessionActivity a = start(launch(sonar.uri(), QuickStartActivity.class, R.id.trolling_item));
        waitFor(() -> a.getSession().auxiliaryStatusValue(3) != 0);
        // Only pause, not stop: the session keeps taking samples while the screen is paused.
        controller.pause();
        float depth = a.getSession().auxiliaryStatusValue(3), shown = ReflectionHelpers.getField(map(a), "depthValue");
        idle(2000);
        // Over two seconds the session's value changes while the pane's depthValue stays where it
        // was.
        assertNotEquals(depth, a.getSession().auxiliaryStatusValue(3), 0);
        assertEquals(shown, (float) ReflectionHelpers.getField(map(a), "depthValue"), 0);
        controller.resume();
        idle(1000);
        // After resume, one second is enough for the pane to show the session's current value
        // again.
        assertEquals(a.getSession().auxiliaryStatusValue(3), (float) ReflectionHelpers.getField(map(a), "depthValue"), 0);
        sonar.close();
    }

    /** The lines of all recording files. */
    static List<String> recorded() throws Exception {
        List<String> all = new ArrayList<>();
        // The lines of every file in the public BNSCAP directory are joined in the order the
        // listing returns.
        for (File f : Environment.getExternalStoragePublicDirectory("BNSCAP").listFiles())
            all.addAll(lines(f));
        return all;
    }

    @Test
    public void recordsTheNamedDepthMapAndTheSamplesUntilStopped() throws Exception {
        BleSonarDevice sonar = bleSonar(new FileInputStream(SAMPLES), true);
        ClientSessionActivity a = start(launch(sonar.uri(), QuickStartActivity.class, R.id.trolling_item));
        idle(1000);
        // A fix before recording starts gives the first point a position.
        fix(55.0, 37.0);
        // Taken before record, so every stamp written afterwards is at or after this time.
        long begun = System.currentTimeMillis();
        record(a, DialogInterface.BUTTON_NEGATIVE);
        // The first dialog is the new map's, titled maps_dialog_new_map, and it gets the name
        // Lake.
        assertEquals(a.getString(R.string.maps_dialog_new_map), nameDialog(a, "Lake"));
        // The new map then gets its first recording session, under the default name.
        assertEquals(a.getString(R.string.depth_map_dialog_title), nameDialog(a, null));
        MapDao maps = MapConfig.createRepository();
        DepthMap lake = io(() -> maps.findDepthMapsByName("Lake").blockingGet()).get(0);
        // This waits until the lookup by Lake's session id finds one map; that map's id is the one
        // the points are then recorded under.
        waitFor(() -> io(() -> maps.findDepthMapsBySession(lake.getSessionId()).blockingGet()).size() == 1);
        long recorded = io(() -> maps.findDepthMapsBySession(lake.getSessionId()).blockingGet()).get(0).getId();
        idle(2000);
        assertClock(a);
        float depth = a.getSession().auxiliaryStatusValue(3);
        fix(55.001, 37.0);
        // The helper waits for a point at the new latitude that carries the depth read just before
        // the fix.
        waitFor(() -> io(() -> maps.getDepthPoints(recorded)).stream().anyMatch(p -> p.getLatitude() == 55.001 && p.getDepth() == depth));
        // A short real sleep and a second of looper time separate this fix from the next one;
        // after it, three points must be stored.
        Thread.sleep(50);
        idle(1000);
        fix(55.0011, 37.0);
        waitFor(() -> io(() -> maps.getDepthPoints(recorded)).size() == 3);
        idle(1000);

        // Stopping ends recording and puts the trolling title back in place of the clock.
        menu(a, R.id.menuitem_stop);
        assertFalse(a.getSession().isRecording());
        assertEquals(a.getString(R.string.trolling), title(a));
        // The recording file is named after the map: Lake- followed by anything, with the .bnscap
        // extension.
        assertTrue(Arrays.toString(Environment.getExternalStoragePublicDirectory("BNSCAP").list()).matches(".*Lake-.*\\.bnscap.*"));
        List<String> received = recorded();
        assertFalse(received.isEmpty());
        // each sample as it came, stamped with the wall clock of its arrival
        for (String line : received) {
            // Each line is split once, at its first space, into the arrival time in milliseconds
            // and the rest, which must be the fields of a demo sample.
            String[] timeAndFields = line.split(" ", 2);
            long time = Long.parseLong(timeAndFields[0]);
            assertTrue(line, isSample(timeAndFields[1]));
            assertTrue(line, time >= begun && time <= System.currentTimeMillis());
        }
        // These counts must not change afterwards: after stop, two more seconds and a new fix add
        // neither file lines nor points.
        int points = io(() -> maps.getDepthPoints(recorded)).size();
        idle(2000);
        fix(55.002, 37.0);
        // Real time for any background writes that would still happen.
        Thread.sleep(200);
        idle(0);
        assertEquals(received, recorded());
        assertEquals(points, io(() -> maps.getDepthPoints(recorded)).size());
        sonar.close();

        // My maps replays the trip: the time bar takes the boat marker to the point recorded at that time.
        DepthPoint fixed = io(() -> maps.getDepthPoints(recorded)).stream().filter(p -> p.getLatitude() == 55.001).findFirst().get();
        // The point recorded at 55.001 is the target; the replay opens the first stored map and
        // switches to split screen, so the time bar exists.
        DepthMapActivity replay = DepthMapFixture.openFirstMap();
        shadowOf(replay).clickMenuItem(R.id.menu_action_split_screen);
        waitFor(() -> replay.findViewById(R.id.timeControlSB) != null);
        // what the GL thread posts once the sonar surface exists
        ((SonarView) replay.findViewById(R.id.sonarview_gl)).notifyAuxiliaryStatusChanged();
        ((SeekBar) replay.findViewById(R.id.timeControlSB)).setProgress((int) (fixed.getTimePosition() - replay.getSession().minimumTimePosition()));
        // The bar's progress counts from the session's minimumTimePosition, so setting it to the
        // point's timePosition minus that minimum must move the User location marker to 55.001.
        assertEquals(55.001, DepthMapFixture.titled(DepthMapFixture.mapOf(replay), "User location").getPosition().getLatitude(), 1e-9);
    }

    /** The map selector the map fragment opened answers with the given result. */
    static void selectorAnswers(ClientSessionActivity a, Intent result) {
        // This takes the activity that the label tap or the record answer started for a result,
        // asserts it is the selector, and returns RESULT_OK with the given extras.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectDepthMapActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle(0);
    }

    @Test
    public void continuesIntoTheSelectedDepthMapOrNone() throws Exception {
        MapDao maps = MapConfig.createRepository();
        // The map is stored first with one point, so the selector has a map with depths to offer.
        DepthMap old = new DepthMap("old-session", "Old", "2024-05-01T10:00:00", null, null, 0);
        old.setId(io(() -> maps.insertDepthMap(old)));
        io(() -> maps.insertDepthPoint(new DepthPoint(old.getId(), 55.0, 37.0, 2.5)));
        BleSonarDevice sonar = bleSonar(new FileInputStream(SAMPLES), true);
        ClientSessionActivity a = start(launch(sonar.uri(), QuickStartActivity.class, R.id.trolling_item));
        idle(1000);
        fix(55.0, 37.0);
        // BUTTON_POSITIVE continues an existing map, which opens the selector.
        record(a, DialogInterface.BUTTON_POSITIVE);
        selectorAnswers(a, new Intent().putExtra(SelectDepthMapActivity.EXTRA_SELECTED_DEPTH_MAP, old));
        TextView label = a.findViewById(R.id.text_selected_depth_map);
        assertEquals(a.getString(R.string.maps_depth_map_with_value, "Old"), label.getText().toString());
        // The title of the session-name dialog ends with the selected map's name suffix.
        assertTrue(nameDialog(a, null).endsWith(a.getString(R.string.select_map_title_suffix, "Old")));
        // The recording then appears under the old map's session id.
        waitFor(() -> io(() -> maps.findDepthMapsBySession("old-session").blockingGet()).size() == 1);

        menu(a, R.id.menuitem_stop);
        label.performClick();
        // The same selector, answered with the unselect extra, clears the label.
        selectorAnswers(a, new Intent().putExtra(SelectDepthMapActivity.EXTRA_UNSELECT_MAP, true));
        assertEquals(a.getString(R.string.maps_no_selected_depth_map), label.getText().toString());
        sonar.close();
    }

    /** The mode and what it shows: the map pane against the sonar pane. */
    static void assertShown(ScreenMode mode, ClientSessionActivity a) {
        assertEquals(mode, a.getScreenMode());
        // d is the map pane's height minus the sonar pane's. Split screen allows 1 pixel for
        // rounding, map fullscreen needs the map taller, and sonar fullscreen needs the sonar
        // taller; a d of 0 or -1 passes only for SPLIT_SCREEN.
        int d = a.findViewById(R.id.mapFragment).getHeight() - a.findViewById(R.id.sonarview).getHeight();
        assertTrue(mode + " " + d, mode == ScreenMode.SPLIT_SCREEN ? Math.abs(d) <= 1 : mode == ScreenMode.MAP_FULLSCREEN ? d > 0 : d < 0);
    }

    void pauseAndResume() {
        // This is the full cycle that leaving the screen and coming back produces, followed by
        // idle(0) for any posted work.
        controller.pause().stop().restart().start().resume();
        idle(0);
    }

    @Test
    public void mapMenuCyclesScreenModesAsThePresetAllows() throws Exception {
        ClientSessionActivity a = start(demo());
        assertShown(ScreenMode.SONAR_FULLSCREEN, a);
        // From sonar fullscreen the item steps to split screen, then to map fullscreen, then back
        // to sonar fullscreen.
        menu(a, R.id.menuitem_show_map);
        assertShown(ScreenMode.SPLIT_SCREEN, a);
        menu(a, R.id.menuitem_show_map);
        assertShown(ScreenMode.MAP_FULLSCREEN, a);
        // The demo keeps map fullscreen across pause and resume.
        pauseAndResume();
        assertShown(ScreenMode.MAP_FULLSCREEN, a);
        menu(a, R.id.menuitem_show_map);
        assertShown(ScreenMode.SONAR_FULLSCREEN, a);

        ClientSessionActivity trolling = start(launch(WIFI, QuickStartActivity.class, R.id.trolling_item));
        // A trolling session starts in split screen and comes back to split screen after pause and
        // resume, even when it was in map fullscreen.
        assertShown(ScreenMode.SPLIT_SCREEN, trolling);
        menu(trolling, R.id.menuitem_show_map);
        assertShown(ScreenMode.MAP_FULLSCREEN, trolling);
        pauseAndResume();
        assertShown(ScreenMode.SPLIT_SCREEN, trolling);

        ClientSessionActivity inAir = start(launch(WIFI, MainMenuActivity.class, R.id.echo));
        // An echo session opened from the main menu hides the show-map item entirely.
        assertFalse(((Toolbar) inAir.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuitem_show_map).isVisible());
    }

    static PreferenceFragmentCompat settingsPanel(ClientSessionActivity a) {
        menu(a, R.id.menuitem_settings);
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("settingsFragment");
    }

    /** Taps a preference's row in the panel's list. */
    static void tap(PreferenceFragmentCompat panel, String key) {
        RecyclerView list = panel.getListView();
        // The adapter maps a key to its row; scrolling there first makes sure the row's view
        // holder exists before it is looked up and clicked.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle(0);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
    }

    @Test
    public void settingsPanelPushesPreferencesIntoTheSession() throws Exception {
        ClientSessionActivity a = start(demo());
        PreferenceFragmentCompat panel = settingsPanel(a);
        // Setting 9 goes from 0 to 1 when the zoom_mode row is tapped.
        assertEquals(0, a.getSession().getSettingValue(9), 0);
        tap(panel, "zoom_mode");
        assertEquals(1, a.getSession().getSettingValue(9), 0);
        // development_enable stays absent until extra_settings_available is true, which the end of
        // the test checks by opening the panel again.
        assertNull(panel.findPreference("development_enable"));

        Preference diagnostic = new Preference(panel.getPreferenceManager().getContext());
        diagnostic.setKey("diagcmd_selftest");
        // A preference added at run time with a diagcmd_ key must still work after pause and
        // resume; tapping it logs selftest under the AndroidPlatform tag.
        panel.getPreferenceScreen().addPreference(diagnostic);
        pauseAndResume();
        tap(panel, "diagcmd_selftest");
        assertEquals("selftest", ShadowLog.getLogsForTag("AndroidPlatform").get(0).msg);

        // Back first closes the settings panel and leaves the screen open.
        a.onBackPressed();
        idle(0);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("settingsFragment"));
        assertFalse(a.isFinishing());
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("extra_settings_available", true).commit();
        assertNotNull(settingsPanel(a).findPreference("development_enable"));
    }

    @Test
    public void quickSensitivityBarSetsTheSensitivity() {
        ClientSessionActivity a = start(demo());
        View panel = a.findViewById(R.id.quick_sensitivity_panel);
        TextView shown = a.findViewById(R.id.sensitivityDisplay);
        // Tapping the sensitivity text toggles the quick panel: shown here, hidden again at the
        // end.
        shown.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar bar = a.findViewById(R.id.quick_sensitivity_bar);
        float before = a.getSession().getSettingValue(4);
        // One DPAD_RIGHT press moves the bar by its key increment, and setting 4 must then equal
        // the new progress.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(0);
        assertEquals(bar.getProgress(), a.getSession().getSettingValue(4), 0);
        assertNotEquals(before, a.getSession().getSettingValue(4), 0);
        // The text is formatted from progress times 0.99; for example, progress 50 gives 49.5 as
        // the format argument.
        assertEquals(a.getString(R.string.status_sensitivity_display, bar.getProgress() * 0.99f), shown.getText().toString());
        shown.performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void backFollowsTheBackActionAndShutdownClosesTheScreen() {
        // When the screen is opened from the main menu's echo item, back starts MainMenuActivity
        // with only FLAG_ACTIVITY_CLEAR_TOP set and does not finish this screen.
        ClientSessionActivity reopen = start(launch(WIFI, MainMenuActivity.class, R.id.echo));
        reopen.onBackPressed();
        Intent parent = shadowOf(reopen).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), parent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, parent.getFlags());
        assertFalse(reopen.isFinishing());
        // When the screen is opened from the extra settings check item or the quick start shallow
        // item, back finishes it instead.
        ClientSessionActivity finish = start(launch(WIFI, ExtraSettingsActivity.class, R.id.check_item));
        finish.onBackPressed();
        assertTrue(finish.isFinishing());
        ClientSessionActivity none = start(launch(WIFI, QuickStartActivity.class, R.id.shallow_item));
        none.onBackPressed();
        assertTrue(none.isFinishing());

        ClientSessionActivity shutDown = start(demo());
        // The shutdown action broadcast makes the screen finish once the looper runs the receiver.
        shutDown.sendBroadcast(new Intent(ClientSessionActivity.NetworkBroadcastReceiver.ACTION_SHUTDOWN_CLIENT_SESSION_ACTIVITY));
        idle(0);
        assertTrue(shutDown.isFinishing());
    }

    @Test
    public void fishAlarmPlaysWhenTheDeviceSeesAFishAndThePreferenceIsOn() throws Exception {
        // ShadowMediaPlayer can only prepare data sources it has info for, so the URI of the alarm
        // sound resource is registered with a length of 60000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.fish_detected), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The device gets just two sample lines, and the test waits until status 23 appears in the
        // session.
        BleSonarDevice sonar = bleSonar(new ByteArrayInputStream("0 2.0 15.0 80 1\n2000 2.1 15.0 80 1\n".getBytes()), true);
        ClientSessionActivity a = start(launch(sonar.uri(), QuickStartActivity.class, R.id.trolling_item));
        // The sonar pane's MediaPlayer field is read directly to check whether it plays.
        MediaPlayer alarm = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.sonarview), "player");
        waitFor(() -> a.getSession().hasAuxiliaryStatus(23));
        assertFalse(alarm.isPlaying());
        // Playback starts only after the fish_alarm preference is turned on, within 2.5 s of
        // looper time.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("fish_alarm", true).commit();
        idle(2500);
        assertTrue(alarm.isPlaying());
        sonar.close();
    }

    @Test
    public void aRecordingScreenClosedWhileItsMapIsSavedHearsNothingMore() throws Exception {
        // the sonar pane's alarm sound, which it releases when the screen closes
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.fish_detected), new ShadowMediaPlayer.MediaInfo(60000, 0));
        BleSonarDevice sonar = bleSonar(new FileInputStream(SAMPLES), true);
        ClientSessionActivity a = start(launch(sonar.uri(), QuickStartActivity.class, R.id.trolling_item));
        idle(1000);
        fix(55.0, 37.0);
        record(a, DialogInterface.BUTTON_NEGATIVE);
        // The database stays busy from before the map is named until the screen is closed.
        java.util.concurrent.ExecutorService other = java.util.concurrent.Executors.newSingleThreadExecutor();
        // An SQLite transaction belongs to the thread that began it, so one single-thread executor
        // begins it here and ends it below; this keeps the database busy while the map is named
        // and the screen is destroyed.
        other.submit(((AndroidClientApplication) a.getApplication()).getDatabase()::beginTransaction).get();
        nameDialog(a, "Lake");
        controller.pause().stop().destroy();
        // what the callbacks on the main thread fail with (it would end the app's process)
        List<Throwable> failed = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Errors that RxJava cannot deliver go to this handler and are collected here; the list
        // must stay empty.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(failed::add);
        // Ending the transaction lets the waiting save go ahead after the screen is gone.
        other.submit(((AndroidClientApplication) a.getApplication()).getDatabase()::endTransaction).get();
        other.shutdown();
        MapDao maps = MapConfig.createRepository();
        waitFor(() -> io(() -> maps.findDepthMapsByName("Lake").blockingGet()).size() == 1);
        Thread.sleep(100);
        idle(1000);
        // The handler is reset before the assert, so a failing assert does not leave it installed.
        io.reactivex.plugins.RxJavaPlugins.reset();
        assertEquals(Collections.emptyList(), failed);
        // the session still records, and the boat moves on
        fix(55.001, 37.0);
        sonar.close();
    }

    @Test
    public void choosingTheShownDepthMapAgainKeepsItsDepths() throws Exception {
        // DepthMapFixture stores the map whose grid the loop walks over.
        DepthMap lake = DepthMapFixture.store();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ClientSessionActivity a = start(launch(WIFI, QuickStartActivity.class, R.id.trolling_item));
        TextView label = a.findViewById(R.id.text_selected_depth_map), depth = a.findViewById(R.id.depthTX);
        List<String> shown = new ArrayList<>();
        // the boat at the pit, 8 m deep, then one grid step east of it, 7 m deep
        for (int column = 3; column <= 4; column++) {
            label.performClick();
            selectorAnswers(a, new Intent().putExtra(SelectDepthMapActivity.EXTRA_SELECTED_DEPTH_MAP, lake));
            // There is one onLoad log per selection, 1 after the first and 2 after the second, so
            // choosing the map already shown still loads it again.
            long loads = column - 2;
            waitFor(() -> ShadowLog.getLogsForTag("DepthMapRecordingFragment").stream().filter(l -> l.msg.startsWith("onLoad")).count() == loads);
            idle(1000);
            // The boat stays on grid row 3 and moves from column 3 to column 4, one STEP apart.
            fix(DepthMapFixture.LAT + 3 * DepthMapFixture.STEP, DepthMapFixture.LON + column * DepthMapFixture.STEP);
            shown.add(depth.getText().toString());
        }
        String m = " " + a.getString(R.string.maps_meter);
        // The expected texts use the default locale's format with one decimal, followed by the
        // maps_meter unit.
        assertEquals(Arrays.asList(String.format("%.1f", 8.0) + m, String.format("%.1f", 7.0) + m), shown);
    }

    @Test
    public void passedDistanceRunsFromFixToFixWhileTheSensorIsAwaited() throws Exception {
        // No sonar is started, so the session waits for the sensor the whole time.
        ClientSessionActivity a = start(launch(WIFI, QuickStartActivity.class, R.id.trolling_item));
        record(a, DialogInterface.BUTTON_NEGATIVE);
        nameDialog(a, "Lake");
        // The second dialog names the recording session.
        nameDialog(a, null);
        for (double latitude : new double[] {55.0, 55.001, 55.002}) {
            fix(latitude, 37.0);
            idle(1000);
        }
        // All three fixes lie on one meridian, so the summed legs equal the straight distance from
        // the first fix to the last, which is rounded to whole meters for the expected text.
        double straight = new com.mapbox.mapboxsdk.geometry.LatLng(55.0, 37.0).distanceTo(new com.mapbox.mapboxsdk.geometry.LatLng(55.002, 37.0));
        assertEquals(a.getString(R.string.maps_meter_with_value, Math.round(straight)), ((TextView) a.findViewById(R.id.text_passed_distance)).getText().toString());
    }
}
