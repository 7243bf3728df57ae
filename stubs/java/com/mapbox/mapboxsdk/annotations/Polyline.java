// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points, with a colour and a width.
 */
public final class Polyline extends Annotation {

    final List<LatLng> points = new ArrayList<>();
    int color;
    float width;

    Polyline() {
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        // Only the field changes; the real polyline also redraws on its map.
        this.color = color;
    }

    public float getWidth() {
        return width;
    }
}
