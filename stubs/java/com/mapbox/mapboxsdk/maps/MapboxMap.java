// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what is put on the map (markers, polylines, polygons, sources, layers), the camera and the
 * listeners. Camera changes apply at once and then call the move and idle listeners. A tap on a
 * marker's icon goes to the marker click listener, and selects the marker unless that listener
 * returns true; a tap elsewhere deselects markers and goes to the map click listeners. A selected
 * marker's info window, from the adapter, is shown as a child of the map view.
 */
public final class MapboxMap {

    private static final double MAX_ZOOM = 25.5;
    /**
     * Half the hit size, in dp, of a marker without an icon.
     */
    private static final float DEFAULT_MARKER_HALF_SIZE = 12;

    private final MapView mapView;
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent(this);
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private final Map<Marker, View> infoWindows = new HashMap<>();
    private final List<Source> sources = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    // Annotations

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        marker.setMapboxMap(this);
        markers.add(marker);
        return marker;
    }

    public List<Marker> addMarkers(List<? extends MarkerOptions> markerOptionsList) {
        List<Marker> added = new ArrayList<>();
        for (MarkerOptions options : markerOptionsList) {
            added.add(addMarker(options));
        }
        return added;
    }

    public Polyline addPolyline(PolylineOptions polylineOptions) {
        Polyline polyline = polylineOptions.getPolyline();
        polyline.setMapboxMap(this);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions polygonOptions) {
        Polygon polygon = polygonOptions.getPolygon();
        polygon.setMapboxMap(this);
        polygons.add(polygon);
        return polygon;
    }

    /**
     * A kept polyline already holds its changed colour; there is nothing to redraw.
     */
    public void updatePolyline(Polyline polyline) {
    }

    public void removeMarker(Marker marker) {
        removeAnnotation(marker);
    }

    public void removePolyline(Polyline polyline) {
        removeAnnotation(polyline);
    }

    public void removeAnnotation(Annotation annotation) {
        if (annotation instanceof Marker) {
            deselectMarker((Marker) annotation);
        }
        markers.remove(annotation);
        polylines.remove(annotation);
        polygons.remove(annotation);
        annotation.setMapboxMap(null);
    }

    public void removeAnnotations(List<? extends Annotation> annotationList) {
        for (Annotation annotation : new ArrayList<>(annotationList)) {
            removeAnnotation(annotation);
        }
    }

    /**
     * Removes all markers, polylines and polygons.
     */
    public void clear() {
        List<Annotation> all = new ArrayList<>();
        all.addAll(markers);
        all.addAll(polylines);
        all.addAll(polygons);
        removeAnnotations(all);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /**
     * Selects the marker alone, whether it is on the map or not, and shows the adapter's info
     * window for it.
     */
    public void selectMarker(Marker marker) {
        if (selectedMarkers.contains(marker)) {
            return;
        }
        deselectMarkers();
        selectedMarkers.add(marker);
        // With no adapter view, the SDK falls back to a default window showing the title and
        // snippet, and it keeps the window above the marker as the camera moves. Here a missing
        // view shows nothing, and a given view is added as a plain child that neither sits at the
        // marker nor follows the camera.
        View infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (infoWindow != null) {
            infoWindows.put(marker, infoWindow);
            mapView.addView(infoWindow);
        }
    }

    public void deselectMarker(Marker marker) {
        selectedMarkers.remove(marker);
        View infoWindow = infoWindows.remove(marker);
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
        }
    }

    private void deselectMarkers() {
        for (Marker marker : new ArrayList<>(selectedMarkers)) {
            deselectMarker(marker);
        }
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(selectedMarkers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next == null) {
            return;
        }
        CameraPosition current = cameraPosition;
        cameraPosition = new CameraPosition(
                next.target != null ? next.target : current.target,
                next.zoom >= 0 ? Math.min(MAX_ZOOM, next.zoom) : current.zoom,
                next.tilt >= 0 ? next.tilt : current.tilt,
                next.bearing >= 0 ? next.bearing : current.bearing);
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
            listener.onCameraIdle();
        }
    }

    /**
     * Moves at once: nothing is drawn, so there is no animation to run.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /**
     * Camera changes apply at once, so none is ever in progress.
     */
    public void cancelTransitions() {
    }

    /**
     * The camera that centres the bounds at the largest zoom at which they fit the map view less
     * the padding (left, top, right, bottom).
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        LatLng northEast = bounds.getNorthEast();
        LatLng southWest = bounds.getSouthWest();
        double width = Projection.x(northEast.getLongitude()) - Projection.x(southWest.getLongitude());
        double height = Projection.y(southWest.getLatitude()) - Projection.y(northEast.getLatitude());
        double worldSize = projection.worldSize(0);
        double zoom = Math.log(Math.min(
                (mapView.getWidth() - padding[0] - padding[2]) / (width * worldSize),
                (mapView.getHeight() - padding[1] - padding[3]) / (height * worldSize))) / Math.log(2);
        if (Double.isNaN(zoom)) {
            zoom = 0;
        }
        double centerY = (Projection.y(southWest.getLatitude()) + Projection.y(northEast.getLatitude())) / 2;
        LatLng center = new LatLng(Projection.latitude(centerY), (northEast.getLongitude() + southWest.getLongitude()) / 2);
        return new CameraPosition(center, Math.max(0, Math.min(MAX_ZOOM, zoom)), -1, -1);
    }

    public Projection getProjection() {
        return projection;
    }

    // Listeners

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    void onTap(PointF point) {
        Marker marker = markerAt(point);
        if (marker != null) {
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                selectMarker(marker);
            }
            return;
        }
        deselectMarkers();
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            listener.onMapClick(latLng);
        }
    }

    void onLongTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
            listener.onMapLongClick(latLng);
        }
    }

    /**
     * The topmost marker whose icon, centred on its position, covers the point.
     */
    private Marker markerAt(PointF point) {
        float defaultHalfSize = DEFAULT_MARKER_HALF_SIZE * mapView.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF position = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            float halfWidth = icon != null ? icon.getWidth() / 2f : defaultHalfSize;
            float halfHeight = icon != null ? icon.getHeight() / 2f : defaultHalfSize;
            if (Math.abs(point.x - position.x) <= halfWidth && Math.abs(point.y - position.y) <= halfHeight) {
                return marker;
            }
        }
        return null;
    }

    // Style

    public void addSource(Source source) {
        // A second source with an id already in use is simply added here, and getSource then finds
        // the first one; the SDK throws CannotAddSourceException instead.
        sources.add(source);
    }

    public Source getSource(String sourceId) {
        for (Source source : sources) {
            if (source.getId().equals(sourceId)) {
                return source;
            }
        }
        return null;
    }

    public Layer getLayer(String layerId) {
        for (Layer layer : layers) {
            if (layer.getId().equals(layerId)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Puts the layer under the named one, or on top when there is no layer of that name.
     */
    public void addLayerBelow(Layer layer, String below) {
        Layer under = getLayer(below);
        // The SDK throws CannotAddLayerException in the case this code sends to the top.
        layers.add(under != null ? layers.indexOf(under) : layers.size(), layer);
    }

    // Other

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    /**
     * Delivers a bitmap of the map view, drawn on the main looper.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mapView.postUnlessDestroyed(() -> {
            // Since no map tiles are rendered, the bitmap holds only what the view itself and its
            // children draw, unlike the SDK's snapshot of the rendered map.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()),
                    Bitmap.Config.ARGB_8888);
            mapView.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
