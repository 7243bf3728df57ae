// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds polygons; every {@link #getPolygon()} makes a new one.
 */
public final class PolygonOptions {

    private final Polygon options = new Polygon();

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            options.points.add(point);
        }
        return this;
    }

    public PolygonOptions addAllHoles(Iterable<List<LatLng>> holes) {
        for (List<LatLng> hole : holes) {
            options.holes.add(new ArrayList<>(hole));
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        options.fillColor = color;
        return this;
    }

    public PolygonOptions alpha(float alpha) {
        options.alpha = alpha;
        return this;
    }

    public Polygon getPolygon() {
        // This copies, so later builder calls leave polygons already built unchanged; the real
        // builder hands out its one inner polygon.
        Polygon polygon = new Polygon();
        polygon.points.addAll(options.points);
        for (List<LatLng> hole : options.holes) {
            polygon.holes.add(new ArrayList<>(hole));
        }
        polygon.fillColor = options.fillColor;
        polygon.alpha = options.alpha;
        return polygon;
    }
}
