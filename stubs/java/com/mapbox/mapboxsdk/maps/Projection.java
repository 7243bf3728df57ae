// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Converts between the map and the view's pixels with a north-up Web Mercator projection: at
 * zoom z the world is 512 * 2^z dp wide, and the camera target sits at the view's centre.
 */
public class Projection {

    private static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapboxMap map;
    private final View view;

    Projection(MapboxMap map, View view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng location) {
        // The camera's tilt and bearing are ignored, so the mapping stays flat and north-up even
        // when the camera is rotated or tilted, unlike the SDK's projection.
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        return new PointF(
                (float) ((x(location.getLongitude()) - x(camera.target.getLongitude())) * size + view.getWidth() / 2.0),
                (float) ((y(location.getLatitude()) - y(camera.target.getLatitude())) * size + view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double x = x(camera.target.getLongitude()) + (point.x - view.getWidth() / 2.0) / size;
        double y = y(camera.target.getLatitude()) + (point.y - view.getHeight() / 2.0) / size;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        int width = view.getWidth();
        int height = view.getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(width, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, height));
        LatLng nearRight = fromScreenLocation(new PointF(width, height));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }

    /**
     * World width in pixels at the zoom.
     */
    double worldSize(double zoom) {
        return TILE_SIZE * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /**
     * Longitude as a fraction of the world's width, from the west edge.
     */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude as a fraction of the world's height, from the north edge.
     */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * The latitude at a fraction of the world's height from the north edge.
     */
    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
