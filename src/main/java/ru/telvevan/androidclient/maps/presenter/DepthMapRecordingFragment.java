/*
 * Records a depth map on a Mapbox map. It tracks the user's route, turns each position and depth
 * reading into a depth point, draws the route and contour polygons, and can replay a demo route
 * instead of live GPS. Live fixes arrive through onLocationChanged. Demo fixes are queued by
 * onLocationUpdated and fed to the same method by replayHandler every 300 ms. Each fix goes
 * through onLocationUpdate, which first saves the pending depth map and afterwards sends depth
 * points to the presenter. The presenter answers through the MapView callbacks (onSessionSaved,
 * onRecordInserted, onDepthChunk, onDepthAt), which update shared fields such as depthMapId,
 * lastRoutePoint and routePoints. initState must run in onCreate before the view exists, and
 * releaseResources nulls every reference, so no callback may reach the fragment after onDestroy.
 */
package ru.telvevan.androidclient.maps.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;

import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import ru.telvevan.androidclient.AndroidClientApplication;
import ru.telvevan.androidclient.ClientSessionActivity;
import ru.telvevan.androidclient.MediaScanningFileOutput;
import ru.telvevan.androidclient.SessionHost;
import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.contour.cache.DepthMapCache;
import ru.telvevan.androidclient.maps.location.LocationProvider;
import ru.telvevan.androidclient.maps.marker.MarkerController;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.ui.dialog.DialogHelper;
import ru.telvevan.androidclient.maps.util.ColorBlender;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.MapHelper;
import ru.telvevan.androidclient.maps.util.SpeedUtils;
import ru.telvevan.androidclient.maps.util.TimeUtils;
import ru.telvevan.androidclient.maps.view.selectdepthmap.SelectDepthMapActivity;
import ru.telvevan.portableclient.ClientSession;
import ru.telvevan.portableclient.IPlatformFile;
import ru.telvevan.praktik.R;

/**
 * The fragment is its own location listener, permission listener, presenter view, marker callback
 * and map screen. Every callback therefore works on the same fields, and the order in which they
 * fire decides what gets saved and drawn.
 */
public class DepthMapRecordingFragment extends Fragment implements com.mapbox.android.core.location.LocationEngineListener, PermissionsListener, MapView, MarkerController.MarkerCallback,
        MapScreen {

    /**
     * Set when stopTracking runs while the fragment is not resumed. onResume then refreshes the
     * options menu and clears the flag.
     */
    private boolean menuRefreshPending;
    /**
     * Supplied from outside through setRecordingHandler. In demo mode stopRecording sends it
     * message 4 after stopping the client session.
     */
    private Handler recordingHandler;

    // Offsets subtracted from demo route coordinates
    public static double latitudeOffset = 0.70594241;
    /**
     * Both offsets are static and mutable, so they apply to every instance. correctLocation reads
     * them at call time, and a change affects only locations corrected afterwards.
     */
    public static double longitudeOffset = -0.5421843;

    private final String logTag = DepthMapRecordingFragment.class.getSimpleName();
    /**
     * A value of -1 means no saved depth map. In that state createDepthPoint returns null and
     * updatePaletteId does nothing. The value is written to the saved state under "depth_map_id"
     * and read back in initState.
     */
    private long depthMapId = -1;
    /**
     * A value of 0 means no reading yet. setDepth never stores 0, so once a reading arrives the
     * last nonzero depth is kept until stopLocationUpdates resets it.
     */
    private float depthValue = 0;
    /**
     * Set by startNewDepthMap and cleared only when saveDepthMap reaches presenter.saveSession.
     * Until then every location callback retries the save.
     */
    private boolean depthMapSavePending = false;
    /**
     * Set by recenter. It makes the next enableLocationComponent open either the scenario prompt
     * or the name dialog. showDepthMapNameDialog, promptNewDepthMap and showLoading clear it.
     */
    private boolean awaitingDepthMapChoice = false;
    /**
     * Set when the user answers yes in the scenario prompt. onActivityResult consumes it to open
     * the name dialog once a map has been picked.
     */
    private boolean selectingDepthMap = false;
    private boolean demonstrationMode;
    /**
     * The first camera move also sets zoom 15. Later moves only recenter and keep whatever zoom
     * the user chose.
     */
    private boolean firstCameraMove = true;
    /**
     * True between onResume and onPause. stopTracking uses it to decide whether the menu can be
     * refreshed now.
     */
    private boolean isResumed = false;
    private DepthMap selectedDepthMap;
    private MapPresenter presenter;
    private PermissionsManager permissionHelper;
    private com.mapbox.mapboxsdk.maps.MapboxMap mapboxMap;
    private com.mapbox.mapboxsdk.maps.MapView mapView;
    private ProgressBar progressBar;
    private ConstraintLayout layoutMapParams;
    private TextView speedText;
    private TextView distanceText;
    private TextView depthMapText;
    /**
     * Metres summed by accumulateDistance. Reset to 0 by stopLocationUpdates, and shown again by
     * onViewCreated after the view is recreated.
     */
    private double distanceTravelled = 0;
    private boolean showSpeedAndDistance;
    private Group speedDistanceGroup;
    /**
     * Set by stopTracking. While it is true, setLocationComponentEnabled turns any enable request
     * into a disable.
     */
    private boolean locationPaused;
    /**
     * Set by startNewDepthMap and showLoading. isFollowing reports it.
     */
    private boolean depthMapLoaded;
    /**
     * isLoading reports it. The demo replay keeps going only while it is true, and
     * onRecordInserted ignores points while it is false.
     */
    private boolean isRecording;
    private boolean demoStarted;
    /**
     * Positions of inserted depth points, in insertion order. drawRecordedRoute uses them to
     * redraw the whole route as one polyline after the map is recreated.
     */
    private List<LatLng> routePoints;
    private LatLng currentLocation;
    /**
     * Start of the next route segment. createDepthPoint needs it to be non-null, so after it is
     * cleared the next fix only seeds it instead of producing a point.
     */
    private LatLng lastRoutePoint;
    /**
     * Previous position used for distance only. Kept apart from lastRoutePoint so distance keeps
     * growing between drawn segments.
     */
    private LatLng lastDistancePoint;
    /**
     * Handler created on the fragment's thread, used for delayed view updates. releaseResources
     * removes its callbacks and then nulls it.
     */
    private Handler uiHandler = new Handler();
    private String depthMapName;
    private float speedValue = 0;
    /**
     * Depth points whose stored position was -1 (unknown). flushPendingDepthPoints gives each of
     * them the next real fix and saves it.
     */
    private HashSet<DepthPoint> pendingDepthPoints = new HashSet<>();
    /**
     * Set when the view is destroyed during recording, and by stopLocationUpdates. The next
     * getMapAsync callback then redraws the recorded route and clears the flag.
     */
    private boolean mapNeedsInit;
    private MarkerController mapRenderer;
    private boolean useCameraAnimation = false;

    /**
     * Passes the map view to the marker controller's tapCenter. mapView is set in onViewCreated,
     * so this must not be called before that.
     */
    public void detachMapRenderer() {
        mapRenderer.tapCenter(mapView);
    }

    /**
     * First-in, first-out queue of corrected demo locations. onLocationUpdated appends to it and
     * replayHandler polls from it.
     */
    private LinkedList<Location> demoLocationQueue = new LinkedList<>();
    /**
     * Queue size recorded after the last append. replayHandler compares it with the current size
     * to detect that nothing has been polled since then.
     */
    private int demoQueueSize = 0;

    // Replays queued demo locations one by one every 300 ms
    Handler replayHandler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {

            if (msg.what == 1) {

                try {
                    // Each message polls one location and schedules the next one. When the queue
                    // is empty or recording has stopped, stopTracking ends the demo. Example: with
                    // three queued locations there are three polls 300 ms apart, and the fourth
                    // message stops tracking.
                    if (demoLocationQueue.size() > 0 && isLoading()) {
                        // Clearing the seed here means the first replayed fix becomes the start of
                        // the route. No segment is drawn from a position held before the replay.
                        if (demoQueueSize == demoLocationQueue.size()) lastRoutePoint = null;
                        Location loc = demoLocationQueue.poll();

                        onLocationChanged(loc);
                        // The replay updates speed and distance itself, because onLocationChanged
                        // skips both while demoStarted is true.
                        updateSpeedText(loc.getSpeed());
                        accumulateDistance(loc);

                        sendEmptyMessageDelayed(1, 300);
                    } else stopTracking();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Called on every fix and re-enables the location component if it has been turned off.
     * setLocationComponentEnabled still keeps it off while tracking is paused or a demo runs.
     */
    private void updateLocationTracking() throws SecurityException {
        if (mapboxMap != null && !mapboxMap.getLocationComponent().isLocationComponentEnabled()) {
            setLocationComponentEnabled(true);
        }
    }

    @Override
    public boolean isFollowing() {
        return depthMapLoaded;
    }

    /**
     * Stops location updates and the recording state. The options menu is refreshed at once only
     * when the fragment is resumed; otherwise the refresh waits for onResume through
     * menuRefreshPending.
     */
    private void stopTracking() {
        locationPaused = true;
        stopLocationUpdates();
        if (isResumed) {
            getActivity().invalidateOptionsMenu();
            menuRefreshPending = false;
        } else {
            menuRefreshPending = true;
        }
    }

    /**
     * The timestamp has minute resolution. createDepthMapFile recomputes it and compares it with
     * depthMapName, so a default name that was taken in an earlier minute no longer matches and is
     * treated as a user name.
     */
    public static String getDefaultMapName() {
        return TimeUtils.currentMinuteTimestamp();
    }

    /**
     * Throws a RuntimeException when the host activity does not implement SessionHost. Every
     * caller therefore needs such a host.
     */
    private ClientSession getClientSession() {
        if (getActivity() instanceof ru.telvevan.androidclient.SessionHost) {
            return ((ru.telvevan.androidclient.SessionHost) getActivity()).getSession();
        }
        throw new RuntimeException(getActivity().toString() + " must implement IClientSessionProvider");
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private DepthPoint createDepthPoint(final LatLng newLoc) {
        // A point is produced only when all four hold: a saved map id, a position, a route seed,
        // and a nonzero depth. The first fix after a reset, or any fix before the first depth
        // reading, gives null.
        if (depthMapId == -1 || newLoc == null || lastRoutePoint == null || depthValue == 0) {
            return null;
        }

        // The point is stamped with wall-clock milliseconds at creation, not with the fix's own
        // time.
        final long changeTime = now();

        if (changeTime != 0) {
            return new DepthPoint(
                    depthMapId,
                    newLoc.getLatitude(),
                    newLoc.getLongitude(),
                    depthValue, changeTime
            );
        } else {
            return null;
        }
    }


    /**
     * Does nothing until the map is ready and a map is selected. While a load is running the
     * progress bar is shown, and the second argument passed to the presenter is the negation of
     * isReset.
     */
    private void showSelectedDepthMap(boolean isReset) {
        if (mapboxMap != null && selectedDepthMap != null) {
            // The progress bar stays until onLoadComplete or onLoadStopped hides it.
            setProgressVisible(true);
            presenter.loadDepthMap(selectedDepthMap, !isReset);
        }
    }

    /**
     * Ignored until a depth map has been saved and depthMapId is known.
     */
    public void updatePaletteId(int paletteId) {
        if (this.depthMapId != -1) {
            presenter.updatePaletteId(this.depthMapId, paletteId);
        }
    }

    /**
     * Fixes are handled in order. Held points are flushed first so they receive this position.
     * Then a pending map is saved at this position, the route seed is set if missing, a depth
     * point is recorded, and the camera moves.
     */
    private void onLocationUpdate(Location newLoc, boolean isReset) {
        if (newLoc == null) {
            return;
        }

        updateLocationTracking();
        currentLocation = new LatLng(newLoc.getLatitude(), newLoc.getLongitude());

        flushPendingDepthPoints();
        // Only live mode saves from here. In demo mode the save happens once, in onFirstLocation.
        if (depthMapSavePending && !demoStarted) {
            Log.d(logTag, "Save depth map when location change");
            saveDepthMap(currentLocation);
        }
        if (lastRoutePoint == null) {
            lastRoutePoint = currentLocation;
        }
        if (isRecording) {
            recordDepthPoint(newLoc);
        }
        moveCameraTo(newLoc, isReset);
    }

    @Override
    public void stopLocationUpdates() {
        depthValue = 0;
        routePoints.clear();
        mapNeedsInit = true;
        depthMapSavePending = false;
        setRecording(false);
        stopRecording();

        updateSpeedText(0);
        distanceTravelled = 0;
        lastDistancePoint = null;
        updateDistanceText(0);

        setSpeedAndDistanceVisible(false);

        if (selectedDepthMap != null) {
            applySelectedDepthMap(selectedDepthMap, true);
        }
    }

    /**
     * args is the saved instance state and only restores depth_map_id. The mode flags come from
     * the fragment arguments written by newInstance and default to false when absent.
     */
    private void initState(Bundle args) {
        routePoints = new ArrayList<>();

        presenter = new MapPresenter(MapConfig.createRepository(), this);
        mapRenderer = new MarkerController();

        if (args != null) {
            this.depthMapId = args.getLong("depth_map_id", -1);
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            demonstrationMode = arguments.getBoolean("demonstration_mode", false);
            showSpeedAndDistance = arguments.getBoolean("is_showed_speed_and_distance");
        }
    }

    /**
     * The argument keys must match the ones initState reads.
     */
    public static DepthMapRecordingFragment newInstance(boolean demonstrationMode, boolean isShowedSpeedAndDistance) {

        DepthMapRecordingFragment fragment = new DepthMapRecordingFragment();
        Bundle b = new Bundle();
        b.putBoolean("demonstration_mode", demonstrationMode);
        b.putBoolean("is_showed_speed_and_distance", isShowedSpeedAndDistance);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initState runs here, before onCreateView and onViewCreated, because those need
        // presenter, mapRenderer and routePoints.
        initState(savedInstanceState);
    }


    /**
     * Opens the name dialog prefilled with the current minute timestamp.
     */
    public void showDepthMapDialog(final Activity ctx, final String title) {
        showDepthMapNameDialog(ctx, title, true);
    }

    /**
     * Switches to recording and marks a save as pending. Demo mode clears the map, drops live
     * updates and loads the demo route once per demo, and starts the replay only when needResetMap
     * is true. Live mode saves right away.
     */
    private void startNewDepthMap(String mapName, boolean needResetMap) {
        Log.d(logTag, "Depth map name is " + mapName);

        setRecording(true);
        depthMapName = mapName;
        depthMapLoaded = true;
        lastRoutePoint = currentLocation;
        // Refreshes the options menu so that it reflects the recording state.
        getActivity().invalidateOptionsMenu();

        depthMapSavePending = true;
        if (demonstrationMode) {
            if (!demoStarted) {
                resetMap();

                Log.d(logTag, "--- Start demonstration mode");
                LocationProvider.getInstance(getContext()).removeUpdates(this);
                presenter.loadDemoRoute(getContext());
            }

            if (needResetMap) {
                demoStarted = true;
                replayHandler.sendEmptyMessage(1);
            }

        } else {
            // Without a fix the map is saved at (-1, -1). onRecordInserted holds back points at -1
            // until flushPendingDepthPoints gives them a real position.
            saveDepthMap(currentLocation == null ? new LatLng(-1, -1) : currentLocation);
        }

        setSpeedAndDistanceVisible(showSpeedAndDistance);
    }


    public void showDepthMapNameDialog(final Activity ctx, final String title, final boolean withDefaultName) {
        // Only the exact base title counts as a reset. Titles with the select_map_title_suffix
        // appended (from onActivityResult and enableLocationComponent) give false, so in demo
        // mode those paths do not start the replay.
        final boolean needResetMap = title.equals(getString(R.string.depth_map_dialog_title));

        final String defaultName = withDefaultName ? getDefaultMapName() : null;

        final String descr = getString(demonstrationMode ? R.string.demo_depth_map_dialog_title_description : R.string.depth_map_dialog_title_description);
        // In demo mode, a title other than the base title gets the demo name hint as placeholder.
        // That same condition locks the name field below.
        String namePlaceHolder = demonstrationMode && !title.equals(getString(R.string.depth_map_dialog_title)) ? getString(R.string.demo_depth_map_dialog_name_hint) : "";
        awaitingDepthMapChoice = false;

        final DialogHelper.MarkerDialogListener depthMapDialogListener = new DialogHelper.MarkerDialogListener() {
            @Override
            public void onCancel() {
                // Cancelling leaves recording off and hides the speed and distance readouts.
                // Nothing is saved.
                setRecording(false);
                setSpeedAndDistanceVisible(false);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onConfirm(final String depthMapName, int depthMapType) {
                // A null name becomes empty. An empty name makes saveDepthMap skip the save, and
                // depthMapSavePending then stays set.
                String name = depthMapName == null || depthMapName.isEmpty() ? "" : depthMapName;
                startNewDepthMap(name, needResetMap);
            }
        };
        // nameLocked is set on the dialog that showMarkerSetDialog returns, after the dialog has
        // been created. Example: in demo mode with the "new map" title, the placeholder is the
        // demo hint, so the name is locked.
        DialogHelper.showMarkerSetDialog(ctx, title, descr, namePlaceHolder, defaultName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, ctx.getString(R.string.maps_dialog_save), ctx.getString(R.string.maps_dialog_cancel), depthMapDialogListener, true, ctx.getString(R.string.maps_dialog_error_empty_name), false, false)
                .nameLocked = demonstrationMode && namePlaceHolder.equals(getString(R.string.demo_depth_map_dialog_name_hint));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Only the progress bar is bound here, and it starts hidden. The other views and the map
        // are bound in onViewCreated.
        final View v = inflater.inflate(R.layout.fragment_map, container, false);

        MapHelper.setupAttribution(getContext(), v);
        this.progressBar = v.findViewById(R.id.linearProgressbar);
        setProgressVisible(false);

        return v;
    }


    /**
     * targetFile may be null when createDepthMapFile failed. If creating the output throws, a
     * toast and a log entry report it and no session starts.
     */
    private void startRecording(final File targetFile) {
        IPlatformFile fileOutput = null;
        try {
            fileOutput = createPlatformFile(targetFile);
        } catch (final Exception exception) {
            Toast.makeText(
                    getContext(),
                    String.format(getString(R.string.record_start_failed), exception.getLocalizedMessage()),
                    Toast.LENGTH_LONG
            ).show();
            Log.e("Recording", String.format("Failed to start recording: %s", exception.getMessage()));
        }

        if (fileOutput != null) {
            getClientSession().startSession(fileOutput, demonstrationMode);
        }
    }


    /**
     * Only demo mode stops the client session here. A live session keeps running, which is why
     * onStop keeps location updates while it records.
     */
    private void stopRecording() {
        if (demonstrationMode) {
            demoStarted = false;
            presenter.cancelAll();
            demoStarted = false;
            try {
                getClientSession().stopSession();
                recordingHandler.sendEmptyMessage(4);
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * The map view is destroyed and both map references are dropped. If recording is still on, the
     * next map-ready callback redraws the route. The location fields are cleared so the next fix
     * starts a fresh seed.
     */
    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        Log.d(logTag, "onDestroyView");
        super.onDestroyView();
        mapView = null;
        mapboxMap = null;

        if (isRecording) {
            mapNeedsInit = true;
        }
        lastRoutePoint = null;
        currentLocation = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");
        releaseResources();
    }


    /**
     * A user name gives "<BNSCAP dir>/<name>-<yyyy-MM-dd-HH-mm>.bnscap". The default name gives
     * "<BNSCAP dir>/<yyyy-MM-dd-HH-mm>.bnscap". Two recordings with the same name in the same
     * minute get the same path.
     */
    private File createDepthMapFile() throws IOException {
        final File result = new File(
                String.format(
                        depthMapName.equals(getDefaultMapName()) ? "%s/%s%s%s" : "%s/%s-%s%s",
                        Environment.getExternalStoragePublicDirectory("BNSCAP"),
                        depthMapName.equals(getDefaultMapName()) ? "" : depthMapName.trim(),
                        getDateTimeSuffix(), ".bnscap"));
        // Creates the BNSCAP directory if it is missing. The boolean result of mkdirs is not
        // checked.
        result.getParentFile().mkdirs();
        return result;
    }

    /**
     * Locale.US keeps the digits and separators fixed whatever the device locale.
     */
    protected String getDateTimeSuffix() {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);

        return df.format(GregorianCalendar.getInstance().getTime());
    }

    private IPlatformFile createPlatformFile(final File targetFile) throws IOException {
        return new MediaScanningFileOutput(targetFile);
    }

    /**
     * Redraws the recorded route as a single polyline and moves the seed to its last point, so the
     * next live segment joins the end of it.
     */
    private void drawRecordedRoute() {
        if (mapboxMap != null && routePoints != null && !routePoints.isEmpty()) {
            mapboxMap.addPolyline(new com.mapbox.mapboxsdk.annotations.PolylineOptions().addAll(routePoints).color(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue)).width(2));
            lastRoutePoint = routePoints.get(routePoints.size() - 1);
        }
    }

    @Override
    public void onPlaceChosen(final MyPlace place) {
    }

    @Override
    public void onConnected() {
        Log.d(logTag, "Location service connected");
    }

    @Override
    public void onExplanationNeeded(final List<String> missingPermissions) {
    }

    /**
     * Null places are ignored; other places go to the presenter to be updated.
     */
    @Override
    public void savePlace(final MyPlace place) {
        if (place == null) {
            return;
        }
        presenter.updateRecord(place);
    }


    @Override
    public void onRecordUpdated(final MyPlace place) {
        mapRenderer.updateMarker(getContext(), mapboxMap, place);
    }

    /**
     * For each contour, the outer ring is drawn as a translucent polygon with holes, and each ring
     * is outlined separately. The fill colour blends start and end colours with the contour level
     * as the weight, so all polygons of one chunk share one colour.
     */
    @Override
    public void onDepthChunk(final ContourResult contourResult) {
        Log.d(logTag, "Isoline update");
        int startColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.map_start);
        int endColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.map_end);
        for (ContourResult.ContourPolygon contour : contourResult.getPolygons()) {
            PolygonOptions polygon = new PolygonOptions();
            polygon.addAll(contour.getOuterPoints());
            polygon.fillColor(ColorBlender.blend(startColor, endColor, contourResult.getLevel()));
            polygon.addAllHoles(contour.getHolePoints());
            polygon.alpha(0.25F);
            mapboxMap.addPolygon(polygon);
            com.mapbox.mapboxsdk.annotations.PolylineOptions outline = new com.mapbox.mapboxsdk.annotations.PolylineOptions();
            outline.addAll(contour.getOuterPoints());
            // Appending the first point again closes the outline. Example: ring A, B, C is drawn
            // as A, B, C, A.
            outline.add(contour.getOuterPoints().get(0));
            outline.width(1.15F);
            outline.color(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.map_isoline_color));
            mapboxMap.addPolyline(outline);
            for (List<LatLng> hole : contour.getHolePoints()) {
                com.mapbox.mapboxsdk.annotations.PolylineOptions holeLine = new com.mapbox.mapboxsdk.annotations.PolylineOptions();
                holeLine.addAll(hole);
                holeLine.add(hole.get(0));
                holeLine.width(1.15F);
                holeLine.color(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.map_isoline_color));
                mapboxMap.addPolyline(holeLine);
            }
        }
    }

    @Override
    public MyPlace createPlaceAt(final LatLng position) {
        return null;
    }

    @Override
    public void showLoading() {
        // Marks a map as loaded and cancels any deferred prompt from recenter.
        depthMapLoaded = true;
        awaitingDepthMapChoice = false;
    }

    @Override
    public void onLoadComplete() {
        Log.d(logTag, "onLoadComplete");
        setProgressVisible(false);
    }

    @Override
    public void onLoadStopped() {
        Log.d(logTag, "onLoadStopped");
        setProgressVisible(false);
    }

    @Override
    public void onSessionSaved(long depthMapId) {
        Log.d(logTag, "Depth map has been saved with id " + depthMapId);
        this.depthMapId = depthMapId;
        if (selectedDepthMap == null) {
            this.depthMapId = -1;
            io.reactivex.disposables.Disposable disposable = MapConfig.createRepository().getDepthMap(depthMapId)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<DepthMap>() {
                        @Override
                        public void onError(Throwable e) {
                            Log.e(logTag, e.getMessage());
                        }

                        @Override
                        public void onSuccess(DepthMap depthMap) {
                            applySelectedDepthMap(depthMap);
                            showDepthMapDialog(getActivity(), getString(R.string.depth_map_dialog_title));
                        }
                    });
        }
    }

    /**
     * Silently records nothing when createDepthPoint returns null, for example while depthValue is
     * still 0.
     */
    private void recordDepthPoint(Location newLoc) {
        DepthPoint depthPoint = createDepthPoint(new LatLng(newLoc.getLatitude(), newLoc.getLongitude()));
        if (depthPoint != null) {
            presenter.insertRecord(depthPoint);
        }
    }

    /**
     * Waits for a depth reading when a map is selected, and does nothing without a name. The new
     * record takes a random UUID, the recording file name (null if creation failed) and the
     * selected map's session id. Its first point carries the current depth, which may be 0 when no
     * map is selected. The activity cast requires a ClientSessionActivity host.
     */
    private void saveDepthMap(LatLng location) throws SecurityException {
        if (location == null) {
            return;
        }

        if (selectedDepthMap != null && depthValue == 0) {
            return;
        }

        if (!TextUtils.isEmpty(depthMapName)) {
            Log.d(logTag,
                    "Depth map is saving with depth " + depthValue + " location "
                            + location.getLatitude() + ", " + location.getLongitude());
            File recordingFile = null;
            try {
                recordingFile = createDepthMapFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            startRecording(recordingFile);


            DepthMap depthMap = new DepthMap(UUID.randomUUID().toString(), depthMapName,
                    TimeUtils.isoTimestamp(),
                    recordingFile != null ? recordingFile.getName() : null,
                    selectedDepthMap != null ? selectedDepthMap.getSessionId() : null,
                    ((ClientSessionActivity) getActivity()).getPaletteId());
            DepthPoint firstPoint = new DepthPoint();
            firstPoint.setLatitude(location.getLatitude());
            firstPoint.setLongitude(location.getLongitude());
            firstPoint.setDepth(depthValue);
            firstPoint.setTimePosition(now());
            presenter.saveSession(depthMap, firstPoint);

            // Cleared only on this path, so a null location, a missing depth or an empty name
            // leaves the save pending for the next fix.
            depthMapSavePending = false;
        }
    }


    @Override
    public boolean isLoading() {
        return isRecording;
    }

    /**
     * The chosen map comes back in onActivityResult under the same request code.
     */
    private void openDepthMapSelector() {
        Intent intent = new Intent(getContext(), SelectDepthMapActivity.class);
        startActivityForResult(intent, ru.telvevan.androidclient.maps.view.selectdepthmap.SelectDepthMapActivity.REQUEST_CODE);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
        if (mapboxMap != null) {
            mapboxMap.cancelTransitions();
        }

        isResumed = false;
    }

    @Override
    public void onPlaybackComplete() {
    }

    @Override
    public void onRecordInserted(final DepthPoint depthPoint) {
        // Points arriving while recording is off are logged and dropped.
        Log.d(logTag, depthPoint != null ? depthPoint.toString() : "no depth point data");
        if (!isRecording) {
            return;
        }

        LatLng routePoint = new LatLng(depthPoint.getLatitude(), depthPoint.getLongitude());
        // A coordinate of -1 marks an unknown position. Such a point is held, not drawn, until a
        // real fix is available.
        if (routePoint.getLatitude() == -1 || routePoint.getLongitude() == -1) {
            if (pendingDepthPoints != null) {
                pendingDepthPoints.add(depthPoint);
            }
            return;
        }
        // The segment is drawn before the point is stored, so drawRouteSegment still joins it to
        // the previous seed.
        drawRouteSegment(routePoint);
        routePoints.add(routePoint);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }

        isResumed = true;
        // Applies a menu refresh that stopTracking deferred while the fragment was paused.
        if (menuRefreshPending) {
            getActivity().invalidateOptionsMenu();
            menuRefreshPending = false;
        }
        ((ClientSessionActivity) getActivity()).updateMapSettings();
    }


    public void updateSpeedText(float speed) {
        speedValue = speed;
        String speedString;
        // Speeds above 1 are shown as given, in the m/s string. Values up to and including 1 go
        // through SpeedUtils.msToKmh and are rounded to a whole number. Example: 1.0 takes the
        // second branch, 1.01 the first.
        if (speed > 1) {
            speedString = getString(ru.telvevan.praktik.R.string.maps_meter_per_second_with_value, speed);
            speedText.setText(speedString);
        } else {
            long speedInKmH = Math.round(SpeedUtils.msToKmh(speed));
            speedString = getString(ru.telvevan.praktik.R.string.maps_kilometer_in_hour_with_value, speedInKmH);
            speedText.setText(speedString);
        }
    }

    private void updateDistanceText(double distance) {
        // Example: 1500 is shown as 1.5 in the kilometre string, and 999.6 is rounded to 1000 in
        // the metre string, because only values strictly above 1000 switch units.
        if (distance > 1000) {
            distanceText.setText(getString(R.string.maps_kilometer_with_value, distance / 1000));
        } else {
            distanceText.setText(getString(R.string.maps_meter_with_value, Math.round(distance)));
        }
    }

    private void accumulateDistance(Location location) {
        // Nothing is added until a previous route point exists. This method does not advance
        // lastRoutePoint.
        // Each step is measured from the previous location, since lastRoutePoint only moves
        // when a segment is drawn.
        if (lastRoutePoint != null) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            // Example: seed A, then fixes B (50 m from A) and C (30 m from B). B adds its distance
            // to A, C adds its distance to B, and the total is 80.
            distanceTravelled += point.distanceTo(lastDistancePoint != null ? lastDistancePoint : lastRoutePoint);
            lastDistancePoint = point;
            updateDistanceText(distanceTravelled);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        // Stored under the key that initState reads back.
        outState.putLong("depth_map_id", this.depthMapId);
    }

    public void promptNewDepthMap() {
        // In demo mode the name dialog opens only when no demo is running. Live mode first asks
        // whether to pick an existing map: yes opens the selector, no opens the new-map name
        // dialog.
        if (demonstrationMode) {
            if (!demoStarted) {
                showDepthMapNameDialog(getActivity(), getString(ru.telvevan.praktik.R.string.maps_dialog_new_map), false);
            }
        } else {
            TimeUtils.isoTimestamp().replace("T", "-");

            final String title = getString(demonstrationMode ? R.string.demo_depth_map_dialog_title : R.string.select_map_scenario_title);
            final String msg1 = getString(demonstrationMode ? R.string.demo_depth_map_dialog_title_description : R.string.select_map_scenario_message);
            final String msg2 =
                    demonstrationMode ? getString(R.string.demo_depth_map_dialog_name_hint) : "";
            awaitingDepthMapChoice = false;
            // The dialog cannot be cancelled, so the user must choose one of the two buttons.
            final android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog);
            dlgBuilder.setTitle(title).setMessage(msg1).setCancelable(false).setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                            openDepthMapSelector();
                            // Flags that the selector result should open the name dialog in
                            // onActivityResult.
                            selectingDepthMap = true;
                        }
                    }).setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                            showDepthMapNameDialog(getActivity(), getString(ru.telvevan.praktik.R.string.maps_dialog_new_map), false);
                        }
                    });


            final android.support.v7.app.AlertDialog dlg = dlgBuilder.create();

            dlg.show();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    /**
     * Location updates stop only when the client session is not recording, so a running recording
     * keeps receiving fixes in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
        if (!getClientSession().isRecording()) {
            LocationProvider.getInstance(getContext()).removeUpdates(this);
            LocationProvider.getInstance(getContext()).stopUpdates();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutMapParams = view.findViewById(R.id.layout_map_params);
        speedDistanceGroup = view.findViewById(R.id.group_speed_and_distance);
        speedText = view.findViewById(R.id.text_speed);
        // Readouts are filled from the fields, so speed and distance survive view recreation.
        updateSpeedText(speedValue);
        distanceText = view.findViewById(R.id.text_passed_distance);
        distanceText.setText(getString(R.string.maps_meter_with_value, Math.round(distanceTravelled)));
        depthMapText = view.findViewById(R.id.text_selected_depth_map);
        if (demonstrationMode) {
            depthMapText.setVisibility(View.GONE);
        } else {
            // Tapping the label opens the selector only while not recording, and always refreshes
            // the label colour.
            depthMapText.setOnClickListener(v -> {
                if (!isRecording) {
                    openDepthMapSelector();
                }
                updateDepthMapLabelColor();
            });
            if (selectedDepthMap != null) {
                applySelectedDepthMap(selectedDepthMap);
            }
        }
        mapView = view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.setStyleUrl(MapConfig.styleUrl());
        // Runs once the map is ready. It binds listeners and redraws the route if the view was
        // recreated during recording. The location component starts only while a session records
        // or the screen is not in sonar full-screen mode.
        mapView.getMapAsync(map -> {
            this.mapboxMap = map;
            if (getClientSession().isRecording() || ((ClientSessionActivity) getActivity()).getScreenMode() != ClientSessionActivity.ScreenMode.SONAR_FULLSCREEN) {
                enableLocationComponent();
            }
            mapRenderer.bindMapListeners(getActivity(), map, mapView, this, false);
            firstCameraMove = true;
            mapRenderer.bindMapListeners(getActivity(), this.mapboxMap, mapView, this, false);
            // The tap reaches the marker controller 10 ms later through uiHandler.
            map.addOnMapClickListener(latLng -> uiHandler.postDelayed(() -> mapRenderer.onMapClick(getContext(), this.mapboxMap, latLng), 10));
            map.addOnMapLongClickListener(latLng -> {
                if (selectedDepthMap != null) {
                    // A long press asks the presenter for the depth at that point; the answer
                    // arrives in onDepthAt.
                    presenter.reportDepthAt(latLng);
                }
            });
            if (mapNeedsInit) {
                drawRecordedRoute();
                mapNeedsInit = false;
            }
        });
        // The readouts are visible only while recording, and only when speed display is enabled or
        // a demo runs.
        setSpeedAndDistanceVisible((showSpeedAndDistance || demoStarted) && isRecording);
        updateDepthMapLabelColor();
    }

    /**
     * In demo mode without a last known location, the bearing is reset only the first time.
     */
    private boolean gpsWarningShown = false;


    @Override
    public void recenter() {
        awaitingDepthMapChoice = true;
        enableLocationComponent();
        updateSpeedText(0);
        if (demonstrationMode) {
            selectedDepthMap = null;
            lastRoutePoint = null;
        }
    }

    @Override
    public void setDepth(float depthMeasure) {
        // Zero readings are ignored. Example: 3.2, 0, 0 leaves depthValue at 3.2.
        if (depthMeasure != 0) {
            depthValue = depthMeasure;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both extras are checked. A picked map is applied, and a separate unselect flag can clear
        // the selection forcibly.
        if (requestCode == ru.telvevan.androidclient.maps.view.selectdepthmap.SelectDepthMapActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            final DepthMap selectedMap = data.getParcelableExtra(ru.telvevan.androidclient.maps.view.selectdepthmap.SelectDepthMapActivity.EXTRA_SELECTED_DEPTH_MAP);
            if (selectedMap != null) {
                DepthMapCache.abort();
                // The display is reset only when a different map replaces an earlier selection.
                // The first pick, with nothing selected yet, gives false.
                applySelectedDepthMap(selectedMap, selectedDepthMap != null && selectedDepthMap.getId() != selectedMap.getId());
                if (selectingDepthMap) {
                    selectingDepthMap = false;
                    // The suffix makes this title differ from the base title, so in demo mode the
                    // dialog's confirm does not start the replay.
                    showDepthMapDialog(getActivity(), getString(ru.telvevan.praktik.R.string.depth_map_dialog_title) +
                            getString(ru.telvevan.praktik.R.string.select_map_title_suffix, selectedDepthMap.getName()));
                }
            }

            boolean clearDepthMap = data.getBooleanExtra(ru.telvevan.androidclient.maps.view.selectdepthmap.SelectDepthMapActivity.EXTRA_UNSELECT_MAP, false);
            if (clearDepthMap) clearDepthMap(true);
        }
    }


    private void applySelectedDepthMap(final DepthMap selectedMap) {
        applySelectedDepthMap(selectedMap, true);
    }

    /**
     * Needs depthMapText, so it must run after onViewCreated. A null map shows the "no map" label
     * and skips loading in showSelectedDepthMap.
     */
    private void applySelectedDepthMap(final DepthMap selectedMap, boolean shouldReset) {
        this.selectedDepthMap = selectedMap;
        final String depthMapLabel = this.selectedDepthMap != null ? getString(ru.telvevan.praktik.R.string.maps_depth_map_with_value, this.selectedDepthMap.getName()) : getString(ru.telvevan.praktik.R.string.maps_no_selected_depth_map);
        depthMapText.setText(depthMapLabel);
        showSelectedDepthMap(shouldReset);
        updateDepthMapLabelColor();
    }

    private void updateDepthMapLabelColor() {
        // The label turns red without a selection and black with one. The change lands 100 ms
        // later through uiHandler.
        if (selectedDepthMap == null) {
            uiHandler.postDelayed(() -> depthMapText.setTextColor(Color.RED), 100);
        } else {
            uiHandler.postDelayed(() -> depthMapText.setTextColor(Color.BLACK), 100);
        }
    }

    @Override
    public void onError(final String message) {
    }

    @Override
    public void onLocationChanged(Location newLoc) {
        Log.d(logTag, "onLocationChanged");

        // useCameraAnimation is passed as isReset.
        onLocationUpdate(newLoc, useCameraAnimation);
        // A demo replay updates speed and distance itself.
        if (showSpeedAndDistance && !demoStarted) {
            updateSpeedText(newLoc.getSpeed());
            accumulateDistance(newLoc);
        }

        // Only positive depths are shown, with one decimal, so 3.456 becomes "3.5" followed by the
        // metre unit. String.format uses the default locale, so the decimal separator follows the
        // device. Zero or less blanks the field.
        double depth = 0;
        try {
            depth = presenter.depthAt(newLoc);

            TextView depthTextView = getView().findViewById(R.id.depthTX);
            String depthData = "";
            if (depth > 0) {
                depthData = String.format("%.1f", depth) + " " + getString(R.string.maps_meter);
            }
            depthTextView.setText(depthData);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    /**
     * Because longitudeOffset is negative, subtracting it raises the longitude, while latitude is
     * lowered.
     */
    public static Location correctLocation(Location newLoc) {
        // Mutates and returns the same Location. Applying it twice to one object shifts it twice.
        // Each demo location passes through here once, from onFirstLocation or
        // onLocationUpdated.
        newLoc.setLatitude(newLoc.getLatitude() - latitudeOffset);
        newLoc.setLongitude(newLoc.getLongitude() - longitudeOffset);

        return newLoc;
    }

    private void moveCameraTo(Location newLoc, boolean isReset) {
        if (mapboxMap == null || newLoc == null) {
            return;
        }

        LatLng currentLatLng = new LatLng(newLoc.getLatitude(), newLoc.getLongitude());
        final CameraPosition position;

        // The camera jumps without animation. Only the first move sets zoom 15; later moves keep
        // the user's zoom.
        if (firstCameraMove) {
            position = new CameraPosition.Builder().target(currentLatLng).zoom(15).build();
        } else {
            position = new CameraPosition.Builder().target(currentLatLng).build();
        }

        mapboxMap.moveCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(position));
        firstCameraMove = false;
    }

    /**
     * Releases in dependency order. Pending callbacks and the location listener go first, then the
     * demo session, presenter and map, and finally every reference is nulled. Each step is wrapped
     * on its own so that one failure does not skip the rest.
     */
    protected void releaseResources() {
        Log.d(logTag, "destroy");

        try {
            uiHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        // onStop keeps the location listener while the session records; it goes with the fragment.
        LocationProvider.getInstance(getContext()).removeUpdates(this);

        // Must run before the presenter and recordingHandler are nulled below, because
        // stopRecording uses both.
        stopRecording();

        try {
            presenter.dispose();
        } catch (Exception e) {
        }
        {
            try {
                mapView.onDestroy();
            } catch (Exception e) {
            }

            try {
                mapRenderer.clearMarker();
            } catch (Exception e) {
            }

            try {
                routePoints.clear();
            } catch (Exception e) {
            }

            try {
                uiHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
            }


            try {
                pendingDepthPoints.clear();
            } catch (Exception e) {
            }

            try {
                demoLocationQueue.clear();
            } catch (Exception e) {
            }


            // After this point any callback that touches these fields throws, so the fragment must
            // not receive callbacks once destroyed.
            presenter = null;
            permissionHelper = null;
            mapboxMap = null;
            mapView = null;
            progressBar = null;
            layoutMapParams = null;
            speedDistanceGroup = null;
            speedText = null;
            distanceText = null;
            depthMapText = null;
            mapRenderer = null;
            lastRoutePoint = null;
            currentLocation = null;
            routePoints = null;
            uiHandler = null;
            selectedDepthMap = null;
            pendingDepthPoints = null;
            demoLocationQueue = null;
            recordingHandler = null;

        }
    }

    /**
     * Must be set before a demo stops; stopRecording sends message 4 to this handler.
     */
    public void setRecordingHandler(Handler recordingHandler) {
        this.recordingHandler = recordingHandler;
    }

    /**
     * Gives each held point the current fix and saves it through the presenter. Points are removed
     * through the iterator so the set can shrink during the loop. Without a fix, nothing happens.
     */
    private void flushPendingDepthPoints() {
        if (currentLocation == null) {
            return;
        }

        try {
            for (Iterator<DepthPoint> iterator = pendingDepthPoints.iterator(); iterator.hasNext(); ) {
                DepthPoint depthPoint = iterator.next();
                Log.d(logTag, "Update depth point in map: " +
                        (depthPoint != null ? depthPoint.toString() : "no depth point data"));

                depthPoint.setLatitude(currentLocation.getLatitude());
                depthPoint.setLongitude(currentLocation.getLongitude());
                presenter.savePoint(depthPoint);
                iterator.remove();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Disables tracking only when the client session is not recording, so an active recording
     * keeps its fixes. Assumes the map is ready.
     */
    public void disableLocationComponent(boolean isResume) {
        Log.d(logTag, "disableLocationComponent");
        if (!getClientSession().isRecording()) {
            mapboxMap.getLocationComponent().setLocationComponentEnabled(false);
            LocationProvider.getInstance(AndroidClientApplication.getInstance()).removeUpdates(this);
            LocationProvider.getInstance(AndroidClientApplication.getInstance()).stopUpdates();
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }


    /**
     * Without permission, it requests permission and returns. Live mode starts the shared location
     * engine; demo mode relies on replayed fixes. A deferred prompt opens even before the map is
     * ready. The location component is configured only while it is disabled, and then the camera
     * centres on the last known fix.
     */
    public void enableLocationComponent() throws SecurityException {
        if (!LocationProvider.hasLocationPermission(getContext())) {
            permissionHelper = new PermissionsManager(this);
            permissionHelper.requestLocationPermissions(getActivity());
            return;
        }

        if (!demonstrationMode) {
            LocationProvider.getInstance(getContext()).ensureEngine(getContext());
            LocationProvider.getInstance(getContext()).requestUpdates(getContext(), this);

            try {
                mapboxMap.getLocationComponent().setLocationEngine(LocationProvider.getInstance(getContext()).getLocationEngine());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (awaitingDepthMapChoice) {
            if (selectedDepthMap == null) {
                promptNewDepthMap();
            } else {
                showDepthMapDialog(getActivity(), getString(ru.telvevan.praktik.R.string.depth_map_dialog_title) +
                        getString(ru.telvevan.praktik.R.string.select_map_title_suffix, selectedDepthMap.getName()));
            }
        }

        if (mapboxMap == null) {
            return;
        }

        if (!mapboxMap.getLocationComponent().isLocationComponentEnabled()) {

            Log.d(logTag, "Location component enabling...");
            setLocationComponentEnabled(true);
            mapboxMap.getLocationComponent().setLocationEngine(LocationProvider.getInstance(getContext()).getLocationEngine());

            mapboxMap.getLocationComponent().activateLocationComponent(getContext());
            // Render mode and style are applied right after activation.
            mapboxMap.getLocationComponent().setRenderMode(18);
            mapboxMap.getLocationComponent().applyStyle(getContext(), R.style.AppLocationLayer);

            // Tapping the user's location puck places a marker at the component's last known
            // location, if there is one.
            mapboxMap.getLocationComponent().addOnLocationClickListener(() -> {
                Location loc = mapboxMap.getLocationComponent().getLastKnownLocation();
                if (loc == null) {
                    return;
                }

                LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                mapRenderer.placeMarkerAt(getActivity(), mapboxMap, latLng, this);
            });
        }

        centerOnLastKnownLocation();
    }

    /**
     * Example: a request for true while paused or while a demo runs becomes false. Only with
     * neither flag set does true go through.
     */
    private void setLocationComponentEnabled(boolean enabled) throws SecurityException {
        if (mapboxMap == null) {
            return;
        }
        enabled = locationPaused ? false : enabled;
        enabled = !demoStarted ? enabled : false;
        mapboxMap.getLocationComponent().setLocationComponentEnabled(enabled);
    }


    /**
     * Uses the provider's cached fix. In live mode a fix older than 10 seconds only moves the
     * camera, while no fresh fix has arrived and no demo runs. Otherwise the fix becomes
     * currentLocation and may trigger the pending save. Without any cached fix, only the bearing
     * is reset.
     */
    private void centerOnLastKnownLocation() throws SecurityException {
        final Location lastKnownLocation = LocationProvider.getInstance(getContext()).getLastLocation();
        if (lastKnownLocation != null) {
            // Elapsed milliseconds are cast to int, which holds ages up to about 24 days.
            int ageInMillis = (int) (System.currentTimeMillis() - lastKnownLocation.getTime());

            if (!demonstrationMode) {
                // Only move the camera while the last fix is older than 10 seconds and no fresh fix arrived yet
                if (currentLocation == null && ageInMillis > 10000 && !demoStarted) {
                    Log.d(logTag, "Last location is too old. Waiting for GPS connection...");
                    moveCameraTo(lastKnownLocation, useCameraAnimation);
                    return;
                }
            }
            currentLocation = new LatLng(lastKnownLocation.getLatitude(),
                    lastKnownLocation.getLongitude());
            if (depthMapSavePending && !demoStarted) {
                Log.d(logTag, "Save depth map with last known location");
                saveDepthMap(currentLocation);
            }
            if (!demoStarted) {
                moveCameraTo(lastKnownLocation, useCameraAnimation);
            }
        } else if (!demonstrationMode) {
            MapHelper.resetBearing(mapboxMap);
        } else {
            if (!gpsWarningShown) {
                MapHelper.resetBearing(mapboxMap);
            }
            gpsWarningShown = true;
        }
    }


    /**
     * Removes every annotation from the map: contours, route lines and markers. Needs mapboxMap to
     * be set.
     */
    private void resetMap() {
        mapboxMap.clear();

    }


    /**
     * The speed and distance group is shown or hidden. When shown outside demo mode, the map label
     * stretches after the distance text on a white background. Otherwise its start anchor is
     * cleared and it wraps its content on a transparent background.
     */
    public void setSpeedAndDistanceVisible(boolean visibility) {

        speedDistanceGroup.setVisibility(visibility ? View.VISIBLE : View.GONE);
        android.support.constraint.ConstraintSet constraintSet = new android.support.constraint.ConstraintSet();

        constraintSet.clone(layoutMapParams);

        if (visibility && !demonstrationMode) {
            // Anchor the label's start (6) to the end (7) of the distance text
            constraintSet.connect(R.id.text_selected_depth_map,
                    6,
                    R.id.text_passed_distance,
                    7, 0);

            // A width of 0 means match constraints, so the label fills the space between its
            // anchors.
            constraintSet.constrainWidth(R.id.text_selected_depth_map, 0);
            layoutMapParams.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.white));
        } else {
            constraintSet.clear(R.id.text_selected_depth_map, 6);
            // A width of -2 is wrap content.
            constraintSet.constrainWidth(R.id.text_selected_depth_map, -2);
            layoutMapParams.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
        constraintSet.applyTo(layoutMapParams);
    }

    /**
     * Called with the first demo location. It stops live updates, shifts the location, saves the
     * depth map at that point with a cleared seed, and zooms the camera there. The queue is
     * emptied so the replay uses only later updates.
     */
    @Override
    public void onFirstLocation(Location location) {
        LocationProvider.getInstance(getContext()).removeUpdates(this);
        correctLocation(location);
        lastRoutePoint = null;
        Log.d(logTag, "Save depth on demo start");
        saveDepthMap(new LatLng(location.getLatitude(), location.getLongitude()));
        firstCameraMove = true;
        moveCameraTo(location, false);
        setSpeedAndDistanceVisible(true);
        demoLocationQueue.clear();
    }

    public void clearDepthMap(boolean force) {
        // Without force, it acts only while the progress bar is visible, meaning a load is
        // running. Visibility changes land 300 ms after they are posted, so a very recent show may
        // not count yet.
        if (!force && progressBar.getVisibility() != View.VISIBLE) {
            return;
        }
        setProgressVisible(false);
        presenter.cancelAll();
        selectedDepthMap = null;
        // Relabels the label to "no map" and turns it red; no load starts because the map is null.
        applySelectedDepthMap(null);
        resetMap();
        getView().requestLayout();
    }

    @Override
    public void onLocationUpdated(Location newLoc) {
        // Each demo location is shifted once, appended, and the queue size is recorded for
        // replayHandler.
        Log.d(logTag, "onLocationUpdated " + newLoc.getLatitude() + " " + newLoc.getLongitude());

        correctLocation(newLoc);

        demoLocationQueue.add(newLoc);
        demoQueueSize = demoLocationQueue.size();

    }


    @Override
    public void onPermissionResult(boolean isFilterActivated) {
    }

    public void setProgressVisible(boolean visible) {
        // Changes take effect 300 ms later and in posting order. Example: show then hide within
        // that time ends hidden.
        uiHandler.postDelayed(() -> progressBar.setVisibility(visible ? View.VISIBLE : View.GONE), 300);
    }

    @Override
    public void onDepthAt(double score, LatLng placePos) {
        // Ignored when the map is gone; otherwise the depth result appears as a marker at the
        // asked position.
        if (mapboxMap == null) {
            return;
        }
        mapRenderer.showDistanceMarker(mapboxMap, placePos, score);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // A manager is created if none exists, for example after recreation, so the permission
        // result still reaches the listener.
        if (permissionHelper == null) {
            permissionHelper = new PermissionsManager(this);
        }
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Draws one two-point segment from the seed to the new point and makes that point the new
     * seed. Example: seed A then B draws A–B, and C then draws B–C.
     */
    private void drawRouteSegment(LatLng latLng) {
        if (mapboxMap == null || lastRoutePoint == null || latLng == null) {
            return;
        }
        Log.d(logTag, "Draw route for depth " + depthValue);
        List<LatLng> points = new ArrayList<>();
        points.add(lastRoutePoint);
        points.add(latLng);
        mapboxMap.addPolyline(
                new com.mapbox.mapboxsdk.annotations.PolylineOptions().addAll(points).color(
                        android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blue)
                ).width(2));
        lastRoutePoint = latLng;
    }

}
