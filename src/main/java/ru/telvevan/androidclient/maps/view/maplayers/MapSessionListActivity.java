/*
 * Screen listing the depth-map layers of one session and making a thumbnail for each by drawing
 * its contours on a Mapbox map and snapshotting it. Loaded layers go into the sessions queue. The
 * head is drawn level by level, the camera is fitted to its points, and after a short delay the
 * snapshot goes to the adapter, the map is cleared and the next layer starts. Only one layer is
 * drawn at a time, because the head leaves the queue only after its snapshot. Rows can also be
 * renamed, corrected or deleted, and RESULT_OK is set after each saved change.
 */
package ru.telvevan.androidclient.maps.view.maplayers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.ui.view.RecyclerViewWithEmptyView;
import ru.telvevan.androidclient.maps.util.ColorBlender;
import ru.telvevan.androidclient.maps.util.Logger;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.MapHelper;
import ru.telvevan.androidclient.maps.adapter.LayerAdapter;
import ru.telvevan.androidclient.maps.ui.dialog.DialogHelper;
import ru.telvevan.androidclient.maps.ui.dialog.EditLayerDialog;
import ru.telvevan.praktik.R;

public class MapSessionListActivity extends android.support.v7.app.AppCompatActivity implements MapLayersView, LayerAdapter.LayerListener {

    /**
     * Request code for callers that start this screen for a result; RESULT_OK is set here after a
     * delete or an edit.
     */
    public static final int REQUEST_CODE = 120;
    /**
     * Extra key shared by createIntent and loadDepthMapFromIntent.
     */
    private static String EXTRA_DEPTH_MAP = "current_depth_map";

    private RecyclerViewWithEmptyView recyclerView;
    private com.mapbox.mapboxsdk.maps.MapView mapView;
    /**
     * Null until 200 ms after getMapAsync delivers the map; no drawing may start before then.
     */
    private MapboxMap mapboxMap;
    private LayerAdapter adapter;
    private View progressView;
    private View emptyView;
    private MapLayersPresenterImpl presenter;
    /**
     * Layers still waiting for a thumbnail; the head is the one being drawn. Filled by
     * showSessions and drained by renderSession.
     */
    private List<Pair<DepthMap, List<DepthPoint>>> sessions;
    /**
     * Main-thread handler for the delayed map start and snapshot; its pending posts are dropped in
     * onDestroy.
     */
    private final Handler handler = new Handler();

    /**
     * An empty queue ends the thumbnail chain until showSessions adds more.
     */
    private void drawNextSession() {
        if (!sessions.isEmpty()) {
            presenter.generateIsolines(sessions.get(0));
        }
    }

    private List<DepthMap> extractDepthMaps(List<Pair<DepthMap, List<DepthPoint>>> sessions) {
        List<DepthMap> depthMaps = new ArrayList<>();
        for (Pair<DepthMap, List<DepthPoint>> pair : sessions) {
            depthMaps.add(pair.first);
        }
        return depthMaps;
    }

    protected void showEmptyView() {
        recyclerView.setEmptyView(emptyView);
    }

    public static Intent createIntent(Context context, DepthMap depthMap) {
        return new Intent(context, MapSessionListActivity.class)
                .putExtra(EXTRA_DEPTH_MAP, depthMap);
    }

    private void loadDepthMapFromIntent() {
        Intent intent = getIntent();
        // The intent must carry a DepthMap under EXTRA_DEPTH_MAP. Only its session id is used, so
        // every depth map of that session is listed, not just this one.
        DepthMap depthMap = intent.getParcelableExtra(EXTRA_DEPTH_MAP);
        presenter.loadSessions(depthMap.getSessionId());
    }

    protected void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    protected void initPresenter(Bundle savedInstanceState) {
        presenter = new MapLayersPresenterImpl(MapConfig.createRepository(), this);
        // Created before initViews because the map-ready callback reads the queue.
        sessions = new ArrayList<>();
    }

    @Override
    public void renderSession(Pair<DepthMap, List<DepthPoint>> session) {
        // The camera is fitted to this layer's points, which its contours have already covered.
        MapHelper.moveCamera(mapboxMap, MapHelper.boundsCameraUpdate(session.second));

        // Give the camera time to move before taking the layer thumbnail
        handler.postDelayed(() -> mapboxMap.snapshot(bitmap -> {
            // Clearing removes this layer's contours before the next is drawn, and removing it
            // from the queue makes the next layer the head. With queue [A, B], A's snapshot sets
            // A's bitmap, leaves [B] and starts B.
            mapboxMap.clear();
            sessions.remove(session);
            adapter.setLayerBitmap(session.first, bitmap);
            drawNextSession();
        }), 150);
    }

    protected void setupRecyclerView() {
        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

        dividerItemDecoration.setDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.item_divide_vertical));
        recyclerView.addItemDecoration(dividerItemDecoration);
        setupAdapter(recyclerView);

        emptyView = findViewById(R.id.empty_view);
    }

    protected void setupMap(Bundle savedInstanceState) {
        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.setStyleUrl(MapConfig.styleUrl());
        mapView.getMapAsync(map -> {
            // Only the first layer is started here, or from showSessions if the layers come later.
            // Every later layer is started from renderSession.
            handler.postDelayed(() -> { mapboxMap = map; drawNextSession(); }, 200);
        });
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    protected void initViews(Bundle savedInstanceState) {
        progressView = findViewById(R.id.progress_container);
        setupToolbar();
        setupRecyclerView();
        setupMap(savedInstanceState);
    }

    protected void setupAdapter(RecyclerView recyclerView) {
        // Starts with no layers; showSessions fills it.
        adapter = new LayerAdapter(null, this);
        recyclerView.setAdapter(adapter);
    }

    protected void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    protected void refreshRecyclerView() {
        recyclerView.stopScroll();
    }

    @Override
    public void drawIsolines(ContourResult result) {
        // Each polygon's fill is blended between these two colours, with the result's level (0 to
        // 15 from the presenter) passed as the blend argument.
        int colorStart = android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.map_start);
        int colorEnd = android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.map_end);

        for (ContourResult.ContourPolygon polygon : result.getPolygons()) {
            mapboxMap.addPolygon(new PolygonOptions()
                    .addAll(polygon.getOuterPoints())
                    .fillColor(ColorBlender.blend(colorStart, colorEnd, result.getLevel()))
                    .addAllHoles(polygon.getHolePoints())
                    .alpha(0.25f));

            // Re-adding the first point closes the outline ring; each hole gets the same closed
            // outline below.
            mapboxMap.addPolyline(new com.mapbox.mapboxsdk.annotations.PolylineOptions()
                    .addAll(polygon.getOuterPoints())
                    .add(polygon.getOuterPoints().get(0))
                    .width(1.15f)
                    .color(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.map_isoline_color)));

            for (List<LatLng> hole : polygon.getHolePoints()) {
                mapboxMap.addPolyline(new com.mapbox.mapboxsdk.annotations.PolylineOptions()
                        .addAll(hole)
                        .add(hole.get(0))
                        .width(1.15f)
                        .color(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.map_isoline_color)));
            }
        }
    }

    @Override
    public void onLayerDelete(final DepthMap layer) {
        String message = getString(R.string.select_map_layers_dialog_delete_depth_map, layer.getName());

        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Progress stays visible until onDepthMapDeleted or onError hides it.
                    showProgress();
                    presenter.deleteDepthMap(layer);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.maps_dialog_cancel, (dialog, which) -> dialog.dismiss()).show();
    }

    @Override
    public void onDepthMapDeleted(DepthMap depthMap) {
        hideProgress();
        if (adapter != null) {
            adapter.removeLayer(depthMap);
            refreshRecyclerView();
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onDepthMapUpdated(DepthMap depthMap) {
        hideProgress();
        if (adapter != null) {
            adapter.updateLayer(depthMap);
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onLayerEdit(final DepthMap depthMap) {
        DialogHelper.showEditLayerDialog(this, depthMap.getName(), depthMap.getCorrectionValue(), new EditLayerDialog.EditLayerListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSave(String layerName, float correctionLevel) {
                showProgress();

                // A blank name keeps the old one, but the correction value is always replaced.
                // Both changes are made on the listed object before it is saved.
                if (!TextUtils.isEmpty(layerName)) {
                    depthMap.setName(layerName);
                }

                depthMap.setCorrectionValue(correctionLevel);
                presenter.updateDepthMap(depthMap);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_layers);
        initPresenter(savedInstanceState);
        initViews(savedInstanceState);
        loadDepthMapFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending camera and snapshot posts are removed so they cannot reach a destroyed map;
        // disposing the presenter stops contour and database callbacks.
        handler.removeCallbacksAndMessages(null);
        mapView.onDestroy();
        presenter.dispose();
    }

    @Override
    public void onError(String reason) {
        Logger.logDebugWithContext(this, reason);
        hideProgress();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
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
    protected void onStart() {
        super.onStart();
        // Each lifecycle call is passed on to the MapView, as Mapbox requires.
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }


    @Override
    public void showSessions(List<Pair<DepthMap, List<DepthPoint>>> pairs) {
        // The empty view is attached only once loading has finished.
        showEmptyView();
        adapter.setLayers(extractDepthMaps(pairs));
        // idle is read before adding: if the queue already held layers, a chain is running and
        // reaches the new ones through renderSession. If the map is not ready yet, its ready
        // callback starts the chain instead.
        boolean idle = sessions.isEmpty();
        sessions.addAll(pairs);
        if (idle && mapboxMap != null) drawNextSession();
    }
}
