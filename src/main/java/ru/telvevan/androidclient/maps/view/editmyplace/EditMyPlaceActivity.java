/*
 * Lets the user edit a saved place: its name, its marker icon and its position on a Mapbox map.
 * onCreate reads the place from the launching intent before building the views, because the
 * toolbar, the name field, the icon picker and the coordinate text all read myPlace. The map loads
 * asynchronously; only when it is ready are the marker placed and the save button made visible.
 * Map taps and icon picks change the shared myPlace and marker in place, and saving hands myPlace
 * to the presenter, whose onSaved callback returns RESULT_OK and closes the screen.
 */
package ru.telvevan.androidclient.maps.view.editmyplace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import ru.telvevan.androidclient.maps.marker.MarkerController;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.adapter.IconPickerAdapter;
import ru.telvevan.androidclient.maps.util.CoordinateFormatter;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.MapHelper;
import ru.telvevan.praktik.R;

public class EditMyPlaceActivity extends AppCompatActivity implements EditMyPlaceView {

    private MapView mapView;
    private Marker marker;
    private MapboxMap mapboxMap;
    private MyPlace myPlace;
    private EditText nameEdit;
    private Button saveButton;
    private TextView coordinatesText;
    private RecyclerView iconsRecycler;
    private ProgressBar progressBar;

    private EditMyPlacePresenter presenter;

    /**
     * Stores the place under the "arg_my_place" extra, the same key initPresenter reads back, so
     * the two strings must stay in sync.
     */
    public static Intent newIntent(Context context, MyPlace place) {
        return new Intent(context, EditMyPlaceActivity.class)
                .putExtra("arg_my_place", place);
    }

    /**
     * Reads myPlace for the title, so it must run after initPresenter has filled that field.
     */
    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar currentActionBar = getSupportActionBar();
        currentActionBar.setDisplayHomeAsUpEnabled(true);
        currentActionBar.setDisplayShowHomeEnabled(true);
        currentActionBar.setDisplayShowTitleEnabled(true);
        currentActionBar.setTitle(myPlace.getName());
    }

    /**
     * An empty name shows a toast and saves nothing. Position and icon are already written into
     * myPlace by the map and picker listeners, so only the name is copied here before the whole
     * object goes to the presenter.
     */
    private void onSaveClicked() {
        if (TextUtils.isEmpty(nameEdit.getText())) {
            Toast.makeText(this, R.string.maps_dialog_error_empty_name,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        myPlace.setName(nameEdit.getText().toString());
        presenter.savePlace(myPlace);
    }

    private void showCoordinates(double latitude, double longitude) {
        coordinatesText.setText(CoordinateFormatter.formatCoordinates(latitude, longitude));
    }

    /**
     * Runs from the map-ready callback. It keeps the returned marker so the tap listener and the
     * icon picker can move or restyle it later.
     */
    private void placeMarker() {
        if (mapboxMap == null || myPlace == null)
            return;

        marker = MapHelper.addMarker(getBaseContext(), mapboxMap, myPlace);
        MapHelper.moveCameraToPoint(mapboxMap, myPlace);
    }

    protected void initPresenter() {
        presenter = new EditMyPlacePresenterImpl(MapConfig.createRepository(), this);
        // myPlace stays null when the intent carries no extras.
        if (getIntent().getExtras() != null)
            myPlace = getIntent().getParcelableExtra("arg_my_place");
    }

    protected void initMap(Bundle savedInstanceState) {
        mapView = findViewById(R.id.map);
        // MapView requires its own onCreate call, with the saved state, before the style and the
        // async map request are issued.
        mapView.onCreate(savedInstanceState);
        mapView.setStyleUrl(MapConfig.styleUrl());
        mapView.getMapAsync(mapboxMap -> {
            // The lambda parameter has the same name as the field, so "this." is needed to store
            // the ready map.
            this.mapboxMap = mapboxMap;
            placeMarker();
            progressBar.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            // Tapping the map moves the place to the tapped point
            mapboxMap.addOnMapClickListener(ll -> {
                // marker is null until placeMarker has run. A tapped point is kept only in myPlace
                // and the coordinate text; it is not persisted until the user saves.
                if (marker != null) {
                    marker.setPosition(ll);

                    showCoordinates(ll.getLatitude(), ll.getLongitude());
                    myPlace.setLatitude(ll.getLatitude());
                    myPlace.setLongitude(ll.getLongitude());
                }
            });
        });
    }

    @Override
    public void onSaved(MyPlace place) {
        // The place argument is not used; the caller only receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Init all UI components and bind event listeners
     */
    protected void initViews(Bundle savedInstanceState) {
        setupToolbar();

        MapHelper.setupAttribution(getBaseContext(), getWindow().getDecorView());

        iconsRecycler = findViewById(R.id.recycler_icons);
        // Horizontal grid with one row on tablets and two rows otherwise, following the isTablet
        // boolean resource.
        iconsRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(),
                getResources().getBoolean(R.bool.isTablet) ? 1 : 2, GridLayoutManager.HORIZONTAL, false));

        IconPickerAdapter adapter = new IconPickerAdapter(position -> {
            // The adapter position is stored directly as the icon id. Picks made before the map is
            // ready, while marker is still null, leave myPlace unchanged.
            if (marker != null) {
                myPlace.setIconId(position);
                MarkerController.applyMarkerIcon(getBaseContext(), marker, position);
            }
        });

        iconsRecycler.setAdapter(adapter);

        DividerItemDecoration horizontalDivider = new DividerItemDecoration(iconsRecycler.getContext(),
                DividerItemDecoration.HORIZONTAL);
        DividerItemDecoration verticalDivider = new DividerItemDecoration(iconsRecycler.getContext(),
                DividerItemDecoration.VERTICAL);
        verticalDivider.setDrawable(ContextCompat.getDrawable(iconsRecycler.getContext(),
                R.drawable.item_divide_vertical));
        horizontalDivider.setDrawable(ContextCompat.getDrawable(iconsRecycler.getContext(),
                R.drawable.item_divide_horizontal));
        iconsRecycler.addItemDecoration(horizontalDivider);
        iconsRecycler.addItemDecoration(verticalDivider);

        adapter.selectIconRes(myPlace.getIconId());
        // -1 means the current icon id matched no entry, so the list keeps its start position.
        if (adapter.getSelectedIndex() != -1)
            iconsRecycler.scrollToPosition(adapter.getSelectedIndex());

        // progressBar and saveButton are looked up before initMap is called, because the map-ready
        // callback touches both.
        progressBar = findViewById(R.id.place_map_progress);
        coordinatesText = findViewById(R.id.text_coordinates);
        nameEdit = findViewById(R.id.edit_place_name);
        nameEdit.setText(myPlace.getName());

        saveButton = findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(view -> onSaveClicked());

        initMap(savedInstanceState);
        // Shows the stored coordinates right away. The map tap listener replaces them later.
        showCoordinates(myPlace.getLatitude(), myPlace.getLongitude());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_my_place);
        // Must come before initViews, which reads myPlace throughout.
        initPresenter();
        initViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This override and the other lifecycle overrides below forward each event to the MapView,
        // which needs them to manage its rendering and resources.
        mapView.onDestroy();
    }

    @Override
    public void onError(String message) {
        // Errors are only logged; the screen stays open with the edits intact, so the user can
        // press save again.
        Logger.logDebugWithContext(this, message);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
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
