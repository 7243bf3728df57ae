/*
 * Shows saved places as markers on a Mapbox map and lets the user add places by tapping it. Places
 * load through MyPlacesPresenter from onCreate while the map loads on its own, so both
 * onPlacesLoaded and onMapReady call refreshMarkers, and the markers are drawn by whichever of the
 * two comes second. Map clicks and marker events go to MarkerController, which calls back
 * createPlaceAt, savePlace and onPlaceChosen. A saved place returns in onPlaceAdded, is appended
 * to places and gets its own marker. Sharing and the share menu item follow places, and redrawMap
 * serves the activity's volume-key handling.
 */
package ru.telvevan.androidclient.maps.view.myplace;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;

import ru.telvevan.androidclient.maps.base.BaseMapFragment;
import ru.telvevan.androidclient.maps.marker.MarkerController;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.ui.view.ScaleBarMapView;
import ru.telvevan.androidclient.maps.util.FileOpener;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.MapHelper;
import ru.telvevan.androidclient.maps.view.navigation.NavigationActivity;
import ru.telvevan.praktik.R;

public class MyPlacesMapFragment extends BaseMapFragment implements MyPlacesView, MarkerController.MarkerCallback {

    /**
     * Created in initPresenter during onCreate, so it exists before onMapReady binds it.
     */
    private MarkerController mapDrawer;
    /**
     * Set in onViewCreated; redrawMap needs the view to exist.
     */
    private ScaleBarMapView scaleBarView;

    /**
     * Null until the first load; onPlaceAdded appends to it.
     */
    private List<MyPlace> places;

    private MyPlacesPresenter presenter;
    private FileOpener fileOpener;

    /**
     * Null until onMapReady; refreshMarkers checks it for the case where places arrive first.
     */
    private MapboxMap mapboxMap;

    private void refreshMarkers() {
        // Called from both onPlacesLoaded and onMapReady. Does nothing until the map exists, and
        // acts only while getMarkers() is empty.
        if (mapboxMap != null && mapboxMap.getMarkers().isEmpty()) {
            // With no places there are no points to fit the camera to, so requestLocation from the
            // base class runs instead.
            if (places == null || places.isEmpty()) {
                requestLocation();
            } else {
                MapHelper.addMarkers(getContext(), mapboxMap, places);
                // Fits the camera to bounds built from all loaded places.
                MapHelper.moveCamera(mapboxMap, MapHelper.boundsCameraUpdateForPoints(places));
            }
        }
    }

    private void refreshMenu() {
        Activity activity = getActivity();
        if (activity != null) activity.invalidateOptionsMenu();
    }

    @Override
    public void onPlaceChosen(MyPlace place) {
        Intent i = new Intent(getContext(), NavigationActivity.class);
        i.putExtra("my_place", place);
        startActivity(i);
    }

    @Override
    public void onFileReady(Uri uri) {
        fileOpener.open(getActivity(), uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPresenter();
        presenter.loadPlaces();
        setHasOptionsMenu(true);
    }

    /**
     * Returns the loaded place whose latitude and longitude equal latLng exactly, compared with
     * ==, or null when none matches or nothing has loaded; it builds no new place.
     */
    @Override
    public MyPlace createPlaceAt(LatLng latLng) {
        if (!(places == null || places.isEmpty())) {
            for (MyPlace place : places) {
                if (place.getLatitude() == latLng.getLatitude() && place.getLongitude() == latLng.getLongitude()) {
                    return place;
                }
            }
        }
        return null;
    }

    @Override
    public void savePlace(MyPlace place) {
        // The insert runs on the io thread; onPlaceAdded follows only on success.
        presenter.addPlace(place);
    }

    @Override
    public void onPlaceAdded(MyPlace place) {
        // Appending keeps lookups, sharing and the menu current without a reload, and only the new
        // place's marker is drawn.
        places.add(place);
        mapDrawer.updateMarker(getContext(), mapboxMap, place);
        refreshMenu();
    }

    @Override
    public void onPlacesLoaded(List<MyPlace> places) {
        // A second load does not redraw, since refreshMarkers only acts while the map has no
        // markers.
        this.places = places;
        refreshMarkers();
        refreshMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_bar_share) {
            if (places != null && places.size() > 0) presenter.sharePlaces(getContext(), places);
            return true;
        }
        // Other items are not handed to the superclass, unlike in the list fragment.
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_map;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean visible = !(places == null || places.isEmpty());
        menu.findItem(R.id.menu_action_bar_share).setVisible(visible);
    }

    @Override
    protected MapView createMapView(View view) {
        return view.findViewById(R.id.map);
    }

    @Override
    protected ProgressBar createProgressBar(View view) {
        return view.findViewById(R.id.fragment_progress);
    }

    @Override
    public void onPlaceRemoved(MyPlace place) {
        // no action
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden on this screen.
        view.findViewById(R.id.layout_map_params).setVisibility(View.GONE);
        // The same R.id.map view is also returned as the MapView by createMapView.
        scaleBarView = view.findViewById(R.id.map);
    }

    @Override
    public void onError(String message) {
        Logger.logDebugWithContext(getContext(), message);
    }

    @Override
    public void onMapReady(MapboxMap map) {
        super.onMapReady(map);
        mapboxMap = map;
        // mapView, like progressBar below, is inherited from BaseMapFragment.
        mapDrawer.bindMapListeners(getActivity(), mapboxMap, mapView, this, true);
        progressBar.setVisibility(View.GONE);
        // Draws the markers now if the places arrived before the map.
        refreshMarkers();
        // Taps are passed to MarkerController with the current map and point.
        mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                mapDrawer.onMapClick(getContext(), mapboxMap, point);
            }
        });
    }

    protected void initPresenter() {
        // Runs in onCreate, before loadPlaces and before onMapReady uses mapDrawer.
        presenter = new MyPlacesPresenter(MapConfig.createRepository(), this);
        mapDrawer = new MarkerController();
        fileOpener = new FileOpener();
    }

    /**
     * Called by the activity on a volume key; passes the scale-bar map view to tapCenter.
     */
    public void redrawMap() {
        mapDrawer.tapCenter(scaleBarView);
    }
}
