// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Arrays;

/**
 * Builds polylines; every {@link #getPolyline()} makes a new one.
 */
public final class PolylineOptions {

    private final Polyline options = new Polyline();

    public PolylineOptions add(LatLng... points) {
        options.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            options.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        options.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        options.width = width;
        return this;
    }

    public Polyline getPolyline() {
        // This returns a fresh copy on each call, where the real builder returns its one inner
        // polyline.
        Polyline polyline = new Polyline();
        polyline.points.addAll(options.points);
        polyline.color = options.color;
        polyline.width = options.width;
        return polyline;
    }
}
