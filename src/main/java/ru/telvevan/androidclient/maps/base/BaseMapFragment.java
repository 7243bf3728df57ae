package ru.telvevan.androidclient.maps.base;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.List;

import ru.telvevan.androidclient.maps.permission.PermissionResultListener;
import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.MapHelper;

/**
 * Base for map screens. Subclasses supply the layout, map view and progress bar; this class wires
 * them together and passes the fragment's callbacks on to the map view.
 */
public abstract class BaseMapFragment extends Fragment
        implements
        OnMapReadyCallback,
        com.mapbox.android.core.permissions.PermissionsListener,
        PermissionResultListener
{
    protected MapView mapView;
    protected ProgressBar progressBar;
    protected MapboxMap mapboxMap;
    private com.mapbox.android.core.permissions.PermissionsManager permissionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflate the layout returned by {@link #getLayoutResId()}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Passing false returns the inflated view itself rather than the container, and leaves
        // attaching it to the caller.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    /**
     * Specify layout resource id
     */
    protected abstract int getLayoutResId();

    /**
     * Hide the progress bar if it exists.
     */
    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Create progress bar to show something in progress
     */
    protected abstract ProgressBar createProgressBar(View view);

    /**
     * Create the map view.
     */
    protected abstract MapView createMapView(View view);

    /**
     * Create progress bar and show attributions
     */
    protected void setupViews(View view, Bundle savedInstanceState) {
        // Created before setupMap, because the map callback that setupMap triggers can lead to
        // moveCameraToLocation, which uses the bar directly.
        progressBar = createProgressBar(view);

        MapHelper.setupAttribution(getContext(), view);
        setupMap(view, savedInstanceState);
    }

    /**
     * Create the map view, set its style and request the map
     */
    protected void setupMap(View view, Bundle savedInstanceState) {
        mapView = createMapView(view);

        // Uses the same bundle the fragment received, which is null on first creation.
        mapView.onCreate(savedInstanceState);
        mapView.setStyleUrl(MapConfig.styleUrl());
        // The map arrives later through onMapReady, which stores it in mapboxMap. Until then mapboxMap
        // stays null.
        mapView.getMapAsync(this);
    }

    /**
     * Move camera to the given location or reset the view if there is none
     */
    protected void moveCameraToLocation(Location location) {
        // Before the map is ready this does nothing, so the progress bar stays visible.
        if (mapboxMap == null) {
            return;
        }
        //hide progress
        progressBar.setVisibility(View.GONE);
        // With no location the camera target is left as it is, and only resetBearing is applied.
        if (location != null) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))//Center  camera
                    .zoom(10.0)                       //Zoom level
                    .build();
            //apply camera position
            mapboxMap.moveCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(position));
        } else {
            MapHelper.resetBearing(mapboxMap);
        }
    }

    /**
     * Request user's approve if they hasn't given yet
     *
     * @throws SecurityException
     */
    protected void requestLocation() throws SecurityException {
        //see if we have enough permission to track location
        if (LocationProvider.hasLocationPermission(getContext())) {

            // last known location
            Location location = LocationProvider.getInstance(getContext()).getLastLocation();

            // A null last location is passed on and handled by the else branch of
            // moveCameraToLocation.
            moveCameraToLocation(location);
        } else {
            // Without permission the view is reset first, then the request starts. The outcome
            // comes back through onPermissionResult, which calls requestLocation again only when all were
            // granted.
            MapHelper.resetBearing(mapboxMap);
            // A new helper is made for each request, and onRequestPermissionsResult forwards to
            // the latest one.
            this.permissionHelper = new com.mapbox.android.core.permissions.PermissionsManager(this);
            this.permissionHelper.requestLocationPermissions(getActivity());
        }
    }

    /**
     * Forward lifecycle event with the state bundle to the map view
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mapView.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each forwarding override calls super first and then mapView. mapView must already be set
        // by setupMap, or these calls fail.
        mapView.onDestroy();
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * Please, reduce memory usage
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Permission request's result must be operated on our side
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> perms) {
    }

    /**
     * Request location if permission was granted
     */
    @Override
    public void onPermissionResult(boolean all) {
        // A partial grant does nothing, and no further request is made.
        if (all)
            requestLocation();
    }

    /**
     * Keep the map instance
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // moveCameraToLocation is a no-op until this has run.
        this.mapboxMap = mapboxMap;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view, savedInstanceState);
    }
}
