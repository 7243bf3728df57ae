/*
 * Robolectric tests that drive DepthMapActivity through its Mapbox map, its playback time bar and
 * its settings panel. They use the fixture's stored data near LAT/LON, placed in STEP units, along
 * with its helpers for opening the screen, touching the map and polling with waitFor. Most tests
 * open the map from history. The others store the fixture first and then open a map built in the
 * test or the first stored map. Database work goes through offMain, while map checks read markers,
 * polylines and polygons straight from the MapboxMap.
 */
package ru.telvevan.androidclient.maps.view.depthmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.DepthMapFixture.*;
import static ru.telvevan.androidclient.maps.MapsTestKit.offMain;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import ru.telvevan.androidclient.NativeSettings;
import ru.telvevan.androidclient.SessionSettingsFragment;
import ru.telvevan.androidclient.SonarView;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class DepthMapActivityTest {

    /**
     * Grid point three STEPs north and east of the fixture origin; a long press here reports a
     * depth of 8.0.
     */
    private static final LatLng PIT = new LatLng(LAT + 3 * STEP, LON + 3 * STEP);

    /**
     * Depth labels are the untitled markers, so titled ones such as Pier or User location never
     * count, and the 1 m radius allows for small rounding of the label's position.
     */
    private static boolean labelAtPit(MapboxMap map) {
        for (Marker m : map.getMarkers())
            if (m.getTitle() == null && m.getPosition().distanceTo(PIT) < 1)
                return true;
        return false;
    }

    @Test
    public void drawsMapReportsDepthAndSavesPlace() throws Exception {
        DepthMapActivity activity = openFromHistory();
        MapboxMap map = mapOf(activity);
        // Depth areas: more than one polygon must be drawn from the soundings.
        assertTrue(map.getPolygons().size() > 1);
        boolean route = false;
        for (Polyline p : map.getPolylines())
            route |= p.getPoints().size() == 49;
        assertTrue(route);
        assertNotNull(titled(map, "Pier"));
        // depth labels (the deepest at the pit) show above zoom 16 only
        waitFor(() -> {
            // Each retry zooms out and back in, so every poll crosses the zoom-16 threshold again
            // instead of waiting at a zoom where labels may not have been refreshed yet.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(PIT, 10));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(PIT, 17));
            return labelAtPit(map);
        });
        // Back below zoom 16 the label must be gone at once, with no polling.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(PIT, 10));
        assertFalse(labelAtPit(map));

        int lines = map.getPolylines().size();
        // Holding 50 ms past the long-press timeout makes this a long press, which selects a
        // marker titled with the depth and adds exactly one polyline.
        touch(activity, PIT, ViewConfiguration.getLongPressTimeout() + 50);
        assertEquals("8.0", map.getSelectedMarkers().get(0).getTitle());
        assertEquals(lines + 1, map.getPolylines().size());

        LatLng spot = new LatLng(LAT + 5 * STEP, LON + STEP);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(spot, 17));
        // Two zero-length taps at the same spot act as a double tap, which opens the new-place
        // dialog.
        touch(activity, spot, 0);
        touch(activity, spot, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();
        // The saved place takes the default name with index 1, and its marker appears under that
        // title.
        waitFor(() -> titled(map, activity.getString(R.string.my_place_default_name, 1)) != null);
        List<MyPlace> places = offMain(() -> MapConfig.createRepository().getAllMyPlaces().blockingGet());
        // One place is stored before the test, so the new one is second in the list and keeps the
        // tapped latitude.
        assertEquals(2, places.size());
        assertEquals(spot.getLatitude(), places.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void splitScreenReplaysRecordAndOpensSettings() throws Exception {
        DepthMapActivity activity = openFromHistory();
        shadowOf(activity).clickMenuItem(R.id.menu_action_split_screen);
        waitFor(() -> activity.findViewById(R.id.timeControlSB) != null);
        SeekBar bar = activity.findViewById(R.id.timeControlSB);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // what the GL thread posts once the sonar surface exists (there is no GL surface here)
        ((SonarView) activity.findViewById(R.id.sonarview_gl)).notifyAuxiliaryStatusChanged();
        // Once the sonar status is reported the bar spans 3000 steps.
        assertEquals(3000, bar.getMax());
        bar.setProgress(1500);
        // Progress is not session time: halfway along the bar, 1500 of 3000, gives time position
        // 2000.
        assertEquals(2000, activity.getSession().currentTimePosition());
        LatLng at = titled(mapOf(activity), "User location").getPosition();
        assertEquals(LAT, at.getLatitude(), 1e-9);
        // At that time the user-location marker sits at the base latitude, strictly between
        // longitudes LON + STEP and LON + 2 STEP.
        assertTrue(at.getLongitude() > LON + STEP && at.getLongitude() < LON + 2 * STEP);

        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        // settingsVisible is a static flag on the activity, so the test polls it rather than a
        // view.
        waitFor(() -> DepthMapActivity.settingsVisible);
        SessionSettingsFragment settings = (SessionSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // Here display_scale is hidden by giving it the hidden layout, not by removing the
        // preference.
        assertEquals(R.layout.hidden, settings.findPreference("display_scale").getLayoutResource());
        activity.onBackPressed();
        waitFor(() -> !DepthMapActivity.settingsVisible);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.settings_container));
        // Back only closes the settings fragment; the activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void splitScreenOfMapWithoutSoundings() throws Exception {
        store();
        DepthMap bay = offMain(() -> {
            // Only the DepthMap row is inserted and no depth points, so the map has no soundings
            // at all.
            DepthMap map = new DepthMap("s3", "Bay", "2024-06-03T08:00:00", "rec1.bnscap", null, 0);
            map.setId(MapConfig.createRepository().insertDepthMap(map));
            return map;
        });
        DepthMapActivity activity = Robolectric.buildActivity(DepthMapActivity.class, new Intent().putExtra("depth_map", bay)).setup().get();
        // Menu items are used only after getSession returns a session.
        waitFor(() -> activity.getSession() != null);
        shadowOf(activity).clickMenuItem(R.id.menu_action_split_screen);
        // Passing means split screen still shows the time bar for a map with no points.
        waitFor(() -> activity.findViewById(R.id.timeControlSB) != null);
    }

    @Test
    public void recordOf20MbKeepsTimeBarAfterResumes() throws Exception {
        store();
        try (RandomAccessFile rec = new RandomAccessFile(new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "rec1.bnscap"), "rw")) {
            // 20 << 20 is 20,971,520 bytes; setLength grows the record to 20 MiB without writing
            // it.
            rec.setLength(20 << 20);
        }
        DepthMapActivity activity = openFirstMap();
        // Two pause and resume rounds, each waiting until getSettings returns a new object, so a
        // round starts only after the previous one has replaced the settings.
        for (int i = 0; i < 2; i++) {
            NativeSettings settings = activity.getSettings();
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
            waitFor(() -> activity.getSettings() != settings);
        }
        shadowOf(activity).clickMenuItem(R.id.menu_action_split_screen);
        waitFor(() -> activity.findViewById(R.id.timeControlSB) != null);
        // After the resumes the large record still yields a visible time bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timeControlSB).getVisibility());
    }

    @Test
    public void playbackMarkerLeavesDeletedLayer() throws Exception {
        DepthMapActivity activity = openFromHistory();
        MapboxMap map = mapOf(activity);
        offMain(() -> {
            MapDao repository = MapConfig.createRepository();
            // Deletes the first map stored under session s1 while the activity is still open.
            repository.deleteDepthMap(repository.findDepthMapsBySession("s1").blockingGet().get(0));
            return null;
        });
        shadowOf(activity).clickMenuItem(R.id.menu_action_layers);
        // Returning RESULT_OK from the layers screen makes the map reload; the user-location
        // marker reappearing shows the reload has finished.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> titled(map, "User location") != null);
        // the layer was recorded at 0-48 ms; the map's own route has no point then
        activity.seekTo(10);
        // At 10 ms the marker must not be placed beyond LON + 6.5 STEP.
        assertTrue(titled(map, "User location").getPosition().getLongitude() < LON + 6.5 * STEP);
    }
}
