package ru.telvevan.androidclient.maps.base;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.g_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.l;
import com.mapbox.mapboxsdk.maps.n;
import com.mapbox.mapboxsdk.maps.r;

import java.util.List;

import ru.telvevan.androidclient.maps.permission.PermissionResultListener;
import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.MapHelper;

/**
 * Base for map screens. Subclasses supply the layout, map view and progress bar; this class wires
 * them together and passes the fragment's callbacks on to the map view.
 */
public abstract class BaseMapFragment extends g_2
        implements
        r,
        c.a.a.a.b.a,
        PermissionResultListener
{
    protected l mapView;
    protected ProgressBar progressBar;
    protected n mapboxMap;
    private c.a.a.a.b.b_2 permissionHelper;

    @Override
    public void R0(Bundle savedInstanceState) {
        super.R0(savedInstanceState);
    }

    /**
     * Inflate the layout returned by {@link #getLayoutResId()}
     */
    @Override
    public View V0(LayoutInflater inflater, ViewGroup container,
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
    protected abstract l createMapView(View view);

    /**
     * Create progress bar and show attributions
     */
    protected void setupViews(View view, Bundle savedInstanceState) {
        // Created before setupMap, because the map callback that setupMap triggers can lead to
        // moveCameraToLocation, which uses the bar directly.
        progressBar = createProgressBar(view);

        MapHelper.setupAttribution(e0(), view);
        setupMap(view, savedInstanceState);
    }

    /**
     * Create the map view, set its style and request the map
     */
    protected void setupMap(View view, Bundle savedInstanceState) {
        mapView = createMapView(view);

        // Uses the same bundle the fragment received, which is null on first creation.
        mapView.z(savedInstanceState);
        mapView.setStyleUrl(MapConfig.styleUrl());
        // The map arrives later through p(n), which stores it in mapboxMap. Until then mapboxMap
        // stays null.
        mapView.q(this);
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
            CameraPosition position = new CameraPosition.b_2()
                    .b(new LatLng(location.getLatitude(), location.getLongitude()))//Center  camera
                    .c(10.0)                       //Zoom level
                    .a();
            //apply camera position
            mapboxMap.U(com.mapbox.mapboxsdk.camera.b_2.b(position));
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
        if (LocationProvider.hasLocationPermission(e0())) {

            // last known location
            Location location = LocationProvider.getInstance(e0()).getLastLocation();

            // A null last location is passed on and handled by the else branch of
            // moveCameraToLocation.
            moveCameraToLocation(location);
        } else {
            // Without permission the view is reset first, then the request starts. The outcome
            // comes back through z(boolean), which calls requestLocation again only when all were
            // granted.
            MapHelper.resetBearing(mapboxMap);
            // A new helper is made for each request, and onRequestPermissionsResult forwards to
            // the latest one.
            this.permissionHelper = new c.a.a.a.b.b_2(this);
            this.permissionHelper.f(R());
        }
    }

    /**
     * Forward lifecycle event with the state bundle to the map view
     */
    @Override
    public void l1(Bundle savedInstanceState) {
        super.l1(savedInstanceState);
        mapView.E(savedInstanceState);
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void Y0() {
        super.Y0();
        // Each forwarding override calls super first and then mapView. mapView must already be set
        // by setupMap, or these calls fail.
        mapView.A();
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void h1() {
        super.h1();
        mapView.C();
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void k1() {
        super.k1();
        mapView.D();
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void m1() {
        super.m1();
        mapView.F();
    }

    /**
     * Forward lifecycle event to the map view
     */
    @Override
    public void n1() {
        super.n1();
        mapView.G();
    }

    /**
     * Please, reduce memory usage
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.B();
    }

    /**
     * Permission request's result must be operated on our side
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.permissionHelper.e(requestCode, permissions, grantResults);
    }

    @Override
    public void V(List<String> perms) {
    }

    /**
     * Request location if permission was granted
     */
    @Override
    public void z(boolean all) {
        // A partial grant does nothing, and no further request is made.
        if (all)
            requestLocation();
    }

    /**
     * Keep the map instance
     */
    @Override
    public void p(n mapboxMap) {
        // moveCameraToLocation is a no-op until this has run.
        this.mapboxMap = mapboxMap;
    }

    @Override
    public void o1(View view, Bundle savedInstanceState) {
        super.o1(view, savedInstanceState);

        setupViews(view, savedInstanceState);
    }
}
