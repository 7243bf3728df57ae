package ru.telvevan.androidclient.maps.view.depthmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.DepthMapFixture.*;
import static ru.telvevan.androidclient.maps.MapsTestKit.offMain;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.telvevan.androidclient.SessionSettingsFragment;
import ru.telvevan.androidclient.SonarView;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class DepthMapActivityTest {

    private static final LatLng PIT = new LatLng(LAT + 3 * STEP, LON + 3 * STEP);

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
        assertTrue(map.getPolygons().size() > 1);
        boolean route = false;
        for (Polyline p : map.getPolylines())
            route |= p.getPoints().size() == 49;
        assertTrue(route);
        assertNotNull(titled(map, "Pier"));
        // depth labels (the deepest at the pit) show above zoom 16 only
        waitFor(() -> {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(PIT, 10));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(PIT, 17));
            return labelAtPit(map);
        });
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(PIT, 10));
        assertFalse(labelAtPit(map));

        int lines = map.getPolylines().size();
        touch(activity, PIT, ViewConfiguration.getLongPressTimeout() + 50);
        assertEquals("8.0", map.getSelectedMarkers().get(0).getTitle());
        assertEquals(lines + 1, map.getPolylines().size());

        LatLng spot = new LatLng(LAT + 5 * STEP, LON + STEP);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(spot, 17));
        touch(activity, spot, 0);
        touch(activity, spot, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();
        waitFor(() -> titled(map, activity.getString(R.string.my_place_default_name, 1)) != null);
        List<MyPlace> places = offMain(() -> MapConfig.createRepository().getAllMyPlaces().blockingGet());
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
        assertEquals(3000, bar.getMax());
        bar.setProgress(1500);
        assertEquals(2000, activity.getSession().currentTimePosition());
        LatLng at = titled(mapOf(activity), "User location").getPosition();
        assertEquals(LAT, at.getLatitude(), 1e-9);
        assertTrue(at.getLongitude() > LON + STEP && at.getLongitude() < LON + 2 * STEP);

        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        waitFor(() -> DepthMapActivity.settingsVisible);
        SessionSettingsFragment settings = (SessionSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals(R.layout.hidden, settings.findPreference("display_scale").getLayoutResource());
        activity.onBackPressed();
        waitFor(() -> !DepthMapActivity.settingsVisible);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.settings_container));
        assertFalse(activity.isFinishing());
    }
}
