/*
 * Shows a map that guides the user from their current position to one destination place passed in
 * the launching intent. onCreate reads the place, builds the route line and trail helpers, then
 * loads the map asynchronously. Once the map is ready, location tracking is enabled, or permission
 * is requested first and tracking is enabled when it is granted. Each location fix, first the last
 * known one and then every update, hides the progress view on first use, rewrites the distance
 * text, redraws the straight route line, extends the fading trail and recenters the camera.
 * Compass accuracy changes restyle the location marker, and the map view is driven through the
 * activity lifecycle callbacks.
 */
package ru.telvevan.androidclient.maps.view.navigation;

import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mapbox.android.core.location.LocationEngineListener;
import com.mapbox.mapboxsdk.location.CompassListener;
import com.mapbox.mapboxsdk.location.LocationComponent;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.MapHelper;
import ru.telvevan.praktik.R;

public class NavigationActivity extends AppCompatActivity implements LocationEngineListener, com.mapbox.android.core.permissions.PermissionsListener, CompassListener {
    private MapView mapView;

    private MapboxMap mapboxMap;

    private View progressContainer;

    /**
     * Built from myPlace in initData and stays null when no place was passed, so its use in
     * updateDistance is guarded by the myPlace check.
     */
    private Location destination;

    /**
     * Format string from resources, filled with the distance as a whole number of meters.
     */
    private String distanceFormat;

    private TextView distanceView;

    /**
     * Destination read from the intent extras; null when absent, which turns off the marker, the
     * distance text and the route line.
     */
    private MyPlace myPlace;

    /**
     * Расчет и нанесение маршрута
     */
    private RouteDrawer routeDrawer;

    /**
     * Ставит маркер места назначения на карте и отцентрирует карту, чтобы были видны обе точки
     */
    private void showRouteMarkers(Location location) {
        // mapboxMap is null until onMapReady, and the place may be missing from the intent.
        if (myPlace != null && mapboxMap != null) {
            MapHelper.addMarker(this, mapboxMap, myPlace);
            List<MyPlace> places = new ArrayList<>();
            places.add(myPlace);
            // The current position is wrapped as a temporary place with a random id and an empty
            // name only so the camera bounds cover both points; it gets no marker.
            places.add(new MyPlace(UUID.randomUUID().toString(), "", location.getLatitude(), location.getLongitude()));
            MapHelper.moveCamera(mapboxMap, MapHelper.boundsCameraUpdateForPoints(places));
        }
    }

    private com.mapbox.android.core.permissions.PermissionsManager permissionsManager;

    /**
     * Needs mapboxMap, so it runs only from onMapReady or from onPermissionResult. Without
     * permission it asks for it, and onPermissionResult(true) calls this method again.
     */
    private void enableLocation() throws SecurityException {
        if (LocationProvider.hasLocationPermission(this)) {
            // Updates come back to this activity through onLocationChanged; onDestroy removes
            // them.
            LocationProvider.getInstance(getApplicationContext()).requestUpdates(getApplicationContext(), this);

            LocationComponent locationComponent = this.mapboxMap.getLocationComponent();
            locationComponent.setLocationComponentEnabled(true);
            // The component uses the same engine as the provider, so the drawn position and the
            // distance readings come from one source.
            locationComponent.setLocationEngine(LocationProvider.getInstance(getApplicationContext()).getLocationEngine());
            locationComponent.activateLocationComponent(this);
            locationComponent.setRenderMode(4);
            locationComponent.addCompassListener(this);

            // Uses the last known fix right away instead of waiting for the first update.
            updateLocation();
        } else {
            permissionsManager = new com.mapbox.android.core.permissions.PermissionsManager(this);
            permissionsManager.requestLocationPermissions(this);
        }
    }

    private void updateDistance(Location location) {
        if (location != null && myPlace != null) {
            // distanceTo gives meters as a float, and the cast truncates it, e.g. 153.8 m is shown
            // as 153.
            int distance = (int) location.distanceTo(destination);
            String distStr = String.format(distanceFormat, distance);
            distanceView.setText(distStr);

            if (routeDrawer != null) {
                // The dashed line from here to the destination is redrawn for every fix.
                routeDrawer.updateRoute(mapboxMap, location);
            }
        }
    }

    /**
     * Fading trail of recent movement; created in initData, so it exists before any location
     * arrives.
     */
    private RouteTrail routeTrail;

    private void updateLocation() throws SecurityException {
        Location lastLocation = LocationProvider.getInstance(getApplicationContext()).getLastLocation();
        // Without a last fix, the progress view stays visible and only the bearing is reset; the
        // first update in onLocationChanged then does the first-fix work.
        if (lastLocation != null) {
            onFirstLocation(lastLocation);
            updateDistance(lastLocation);
            routeTrail.addLocation(mapboxMap, lastLocation);
        } else {
            MapHelper.resetBearing(mapboxMap);
        }
    }

    /**
     * The visible progress view is the flag onLocationChanged checks, so hiding it here makes this
     * first-fix work run once.
     */
    private void onFirstLocation(Location location) {
        progressContainer.setVisibility(View.GONE);
        // Markers are placed only while the map has none, so a repeated call adds no second
        // destination marker.
        if (mapboxMap.getMarkers().isEmpty()) {
            showRouteMarkers(location);
        }
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // A denial leaves the map without tracking and the progress view showing.
        if (granted) {
            enableLocation();
        }
    }

    protected void initData(Bundle savedInstanceState) {
        distanceFormat = getString(R.string.navigation_meter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The place arrives as a Parcelable under "my_place".
            myPlace = extras.getParcelable("my_place");
        }

        if (myPlace != null) {
            // The place name is only the Location provider string; distanceTo uses just latitude
            // and longitude.
            destination = new Location(myPlace.getName());
            destination.setLatitude(myPlace.getLatitude());
            destination.setLongitude(myPlace.getLongitude());
            // Only created with a destination, which is why updateDistance checks it for null.
            routeDrawer = new RouteDrawer(getBaseContext(), destination);
        }

        routeTrail = new RouteTrail();
    }

    protected void initMap(Bundle savedInstanceState) {
        mapView = findViewById(R.id.map);
        // The MapView must get onCreate with the saved state before its other lifecycle calls,
        // which is why initMap runs from onCreate.
        mapView.onCreate(savedInstanceState);
        mapView.setStyleUrl(MapConfig.styleUrl());
        // The map arrives later; until then mapboxMap stays null.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                NavigationActivity.this.mapboxMap = mapboxMap;
                // Tracking can only start here, since enableLocation uses the map's location
                // component.
                enableLocation();
            }
        });
    }

    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Without a place, the toolbar keeps its default title.
        if (myPlace != null) {
            actionBar.setTitle(myPlace.getName());
        }
    }

    protected void initViews(Bundle savedInstanceState) {
        initToolbar();
        MapHelper.setupAttribution(getBaseContext(), getWindow().getDecorView());
        initMap(savedInstanceState);
        // Assigned during onCreate, before any location callback can read them, since those begin
        // only after onMapReady.
        progressContainer = findViewById(R.id.navigation_map_progress_container);
        distanceView = findViewById(R.id.navigation_distance);
    }

    @Override
    public void onCompassAccuracyChange(int i) {
        if (mapboxMap != null) {
            // стиль компаса зависит от точности
            switch (i) {
                // Each SensorManager accuracy status has its own style; any other value keeps the
                // current style.
                case SensorManager.SENSOR_STATUS_NO_CONTACT:
                    mapboxMap.getLocationComponent().applyStyle(this, R.style.LocationLayerCompassNoContact);
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    mapboxMap.getLocationComponent().applyStyle(this, R.style.LocationLayerCompassUnreliable);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    mapboxMap.getLocationComponent().applyStyle(this, R.style.LocationLayerCompassLowAccuracy);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    mapboxMap.getLocationComponent().applyStyle(this, R.style.LocationLayerCompassMiddleAccuracy);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    mapboxMap.getLocationComponent().applyStyle(this, R.style.LocationLayerCompassHighAccuracy);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * No work on engine connection; updates are requested in enableLocation.
     */
    @Override
    public void onConnected() {
    }

    @Override
    public void onExplanationNeeded(List<String> list) {
    }

    @Override
    public void onCompassChanged(float f) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        initData(savedInstanceState);
        initViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are removed here so the provider stops calling back into this finished activity.
        mapView.onDestroy();
        LocationProvider.getInstance(getApplicationContext()).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // A visible progress view means no fix has been handled yet.
            if (progressContainer.getVisibility() == View.VISIBLE) {
                onFirstLocation(location);
            }
            updateDistance(location);
            // mapboxMap is used without a null check because updates are only requested from
            // enableLocation, after the map is ready.
            routeTrail.addLocation(mapboxMap, location);
            LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The camera follows each fix without animation and keeps the current zoom.
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
        }
    }

    /**
     * This and the lifecycle callbacks below forward each event to the MapView, which needs them
     * to manage its resources.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsToExplain, int[] grantResults) {
        // Forwards the system result so the permissions manager can call onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissionsToExplain, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }
}
