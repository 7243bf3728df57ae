/*
 * Opens NavigationActivity with a place as its target, grants the fine-location permission it asks
 * for, and feeds it two simulated location fixes. After the fixes, the screen must show the
 * distance from the latest fix, a route line from that fix to the place, a trail polyline starting
 * at the first fix, and a camera centred on the latest fix.
 */
package ru.telvevan.androidclient.maps.view.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.MapsTestKit.PHONE;
import static ru.telvevan.androidclient.maps.MapsTestKit.mapOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.mapbox.geojson.LineString;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Moves fake time on 5 s before each fix, so that successive fixes lie apart in time. The fix
     * is stamped with the current wall and elapsed times, delivered through the shadow
     * LocationManager, and the looper is idled so that the activity's listeners run before the
     * test asserts.
     */
    private static Location fix(LocationManager manager, double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    @Test
    public void onceLocationIsAllowedFixesShowDistanceRouteLineTrailAndCameraFollows() {
        RuntimeEnvironment.setQualifiers(PHONE);
        Application app = RuntimeEnvironment.getApplication();
        // The provider is process-wide: drop an engine an earlier test's application left in it.
        LocationProvider.getInstance(app).stopUpdates();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MyPlace place = new MyPlace("p", "Island", 55.76, 37.62);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(app, NavigationActivity.class).putExtra("my_place", place)).setup().get();
        MapboxMap map = mapOf((MapView) activity.findViewById(R.id.map));
        // The activity asks for permission itself, and the test reads that request back instead of
        // assuming a request code.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The grant is recorded on the shadow application and then reported to the activity by a
        // direct call, because the result is not delivered back by itself.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED (0)

        fix(manager, 55.75, 37.60);
        // After the first fix the progress overlay is hidden and the target marker carries the
        // place's name.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_map_progress_container).getVisibility());
        assertEquals("Island", map.getMarkers().get(0).getTitle());
        Location second = fix(manager, 55.755, 37.61);

        // The target Location is only used for distanceTo; its provider string plays no part.
        Location target = new Location("");
        target.setLatitude(55.76);
        target.setLongitude(37.62);
        // The shown distance is the cast to int of the distance in metres, so a distance of, say,
        // 812.7 m must show as 812.
        assertEquals(activity.getString(R.string.navigation_meter, (int) second.distanceTo(target)),
                ((TextView) activity.findViewById(R.id.navigation_distance)).getText().toString());
        LineString line = (LineString) ((GeoJsonSource) map.getSource("line-source"))
                .getFeatureCollection().features().get(0).geometry();
        // The route line must start at the latest fix (37.61) and end at the place (37.62), not at
        // the first fix.
        assertEquals(37.61, line.coordinates().get(0).longitude(), 1e-9);
        assertEquals(37.62, line.coordinates().get(1).longitude(), 1e-9);
        assertEquals("visible", map.getLayer("linelayer").getProperty("visibility"));
        assertEquals(1, map.getPolylines().size());
        // The trail is one polyline whose first point is the first fix, while the camera follows
        // to the second fix.
        assertEquals(new LatLng(55.75, 37.60), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(new LatLng(55.755, 37.61), map.getCameraPosition().target);
    }
}
