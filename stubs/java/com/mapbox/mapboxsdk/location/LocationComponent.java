// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's position on the map. It draws nothing and has no compass sensor. It takes the last
 * known location from its location engine, and once activated, a map click within the hit radius of
 * that location, while enabled, goes to the location click listeners. Settings may be made before
 * it is activated.
 */
public final class LocationComponent {

    /**
     * Hit radius of the location, in dp.
     */
    private static final float HIT_RADIUS = 20;

    private final MapboxMap mapboxMap;
    private boolean activated;
    private boolean enabled;
    private LocationEngine locationEngine;
    private int renderMode;
    private final List<OnLocationClickListener> onLocationClickListeners = new ArrayList<>();

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(final Context context) {
        if (activated) {
            return;
        }
        activated = true;
        mapboxMap.addOnMapClickListener(point -> {
            Location location = getLastKnownLocation();
            if (!enabled || location == null) {
                return;
            }
            PointF tap = mapboxMap.getProjection().toScreenLocation(point);
            PointF here = mapboxMap.getProjection().toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            if (Math.hypot(tap.x - here.x, tap.y - here.y) <= HIT_RADIUS * context.getResources().getDisplayMetrics().density) {
                for (OnLocationClickListener listener : new ArrayList<>(onLocationClickListeners)) {
                    listener.onLocationComponentClick();
                }
            }
        });
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void setLocationEngine(LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
    }

    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    /**
     * Nothing is drawn, so there is no style to apply.
     */
    public void applyStyle(Context context, int styleRes) {
    }

    public void addOnLocationClickListener(OnLocationClickListener listener) {
        onLocationClickListeners.add(listener);
    }

    /**
     * There is no compass sensor, so no compass events come.
     */
    public void addCompassListener(CompassListener compassListener) {
    }

    public Location getLastKnownLocation() {
        return locationEngine != null ? locationEngine.getLastLocation() : null;
    }
}
