// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Builds markers; every {@link #getMarker()} makes a new one, so the same options can be added
 * again.
 */
public class MarkerOptions {

    private LatLng position;
    private String title;
    private Icon icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions setPosition(LatLng position) {
        return position(position);
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public Marker getMarker() {
        // A null position is not rejected here, unlike the real SDK, which throws.
        return new Marker(position, title, icon);
    }
}
