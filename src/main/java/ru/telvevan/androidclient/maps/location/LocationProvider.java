/*
 * Holds one app-wide location engine from the Mapbox core library and lets screens attach and
 * detach their own location listeners. The engine is created only when fine location permission is
 * granted. It uses high accuracy when the device has GPS and balanced power otherwise. The
 * provider registers itself as a listener so that onConnected starts updates once the activated
 * engine connects. stopUpdates tears the engine down and clears it, and the next ensureEngine or
 * requestUpdates call builds a fresh engine on which only this provider is registered.
 */
package ru.telvevan.androidclient.maps.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineListener;
import com.mapbox.android.core.location.LocationEnginePriority;
import com.mapbox.android.core.location.LocationEngineProvider;

public class LocationProvider implements LocationEngineListener {

    private static final String TAG = "a";

    @Override
    public void onConnected() throws SecurityException {
        locationEngine.requestLocationUpdates();
    }

    public Location getLastLocation() throws SecurityException {
        // Stays null when no engine exists, for example before permission was granted or after
        // stopUpdates.
        Location lastLocation = null;
        if (locationEngine != null) {
            lastLocation = locationEngine.getLastLocation();
        }
        return lastLocation;
    }

    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    private static LocationProvider instance;

    /**
     * Creates the single instance on the first call; later calls ignore the context passed in.
     */
    public static LocationProvider getInstance(Context context) {
        if (instance == null) {
            synchronized(LocationProvider.class) {
                if (instance == null) {
                    instance = new LocationProvider(context);
                }
            }
        }
        return instance;
    }

    private LocationEngine locationEngine;

    private LocationProvider(Context context) {
        initLocationEngine(context);
    }

    private void initLocationEngine(final Context context) {
        Log.d(TAG, "initLocationEngine");

        // Without permission the engine stays null, and later calls can retry through
        // ensureEngine.
        if (!hasLocationPermission(context)) {
            return;
        }

        if (this.locationEngine == null) {
            this.locationEngine = new LocationEngineProvider(context).obtainBestLocationEngineAvailable();

            boolean isGpsAvailable = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
            this.locationEngine.setPriority(
                    isGpsAvailable ?
                            LocationEnginePriority.HIGH_ACCURACY :
                            LocationEnginePriority.BALANCED_POWER_ACCURACY);
            this.locationEngine.addLocationEngineListener(this);
            this.locationEngine.activate();
        }
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void ensureEngine(Context context) {
        if (this.locationEngine == null) {
            initLocationEngine(context);
        }
    }

    public void requestUpdates(Context context, LocationEngineListener callback) {
        if (!hasLocationPermission(context)) {
            // Fails fast when permission is missing, before touching the engine.
            throw new SecurityException();
        }
        if (locationEngine == null) {
            ensureEngine(context);
        }
        if (locationEngine != null) {
            this.locationEngine.addLocationEngineListener(callback);
        }
    }

    public void stopUpdates() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates();
            locationEngine.removeLocationEngineListener(this);
            locationEngine.deactivate();
            locationEngine = null;
        }
    }

    /**
     * Detaches one caller's listener but keeps the engine running for the others.
     */
    public void removeUpdates(LocationEngineListener callback) {
        if (locationEngine != null) {
            locationEngine.removeLocationEngineListener(callback);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "On location changed: location !=null " + (location != null));
    }
}
