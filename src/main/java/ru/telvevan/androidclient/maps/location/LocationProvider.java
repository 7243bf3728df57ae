package ru.telvevan.androidclient.maps.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import c.a.a.a.a.f_2;
import c.a.a.a.a.g_2;
import c.a.a.a.a.h_2;
import c.a.a.a.a.i_2;

/**
 * Process-wide holder of one location engine. It registers itself as a listener and only logs the
 * updates it gets.
 */
public class LocationProvider implements g_2 {

    private static final String TAG = "a";

    @Override
    public void S() throws SecurityException {
        locationEngine.h();
    }

    /**
     * Returns null while no engine exists, either before permission was granted or after
     * stopUpdates.
     */
    public Location getLastLocation() throws SecurityException {
        Location lastLocation = null;
        if (locationEngine != null) {
            lastLocation = locationEngine.d();
        }
        return lastLocation;
    }

    public f_2 getLocationEngine() {
        return locationEngine;
    }

    private static LocationProvider instance;

    /**
     * Double-checked creation. Only the context from the first call builds the engine.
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

    private f_2 locationEngine;

    private LocationProvider(Context context) {
        initLocationEngine(context);
    }

    private void initLocationEngine(final Context context) {
        Log.d(TAG, "initLocationEngine");

        // Without ACCESS_FINE_LOCATION no engine is made and locationEngine stays null.
        // ensureEngine and requestUpdates retry later.
        if (!hasLocationPermission(context)) {
            return;
        }

        if (this.locationEngine == null) {
            this.locationEngine = new i_2(context).c();

            boolean isGpsAvailable = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
            // Uses HIGH_ACCURACY when the device has GPS hardware, otherwise
            // BALANCED_POWER_ACCURACY.
            this.locationEngine.j(
                    isGpsAvailable ?
                            h_2.HIGH_ACCURACY :
                            h_2.BALANCED_POWER_ACCURACY);
            this.locationEngine.b(this);
            this.locationEngine.a();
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

    /**
     * Throws before touching the engine. If the engine still cannot be built, the callback is not
     * registered and nothing reports it.
     */
    public void requestUpdates(Context context, g_2 callback) {
        if (!hasLocationPermission(context)) {
            throw new SecurityException();
        }
        if (locationEngine == null) {
            ensureEngine(context);
        }
        if (locationEngine != null) {
            this.locationEngine.b(callback);
        }
    }

    /**
     * Leaves locationEngine null, so the next requestUpdates or ensureEngine builds a new one.
     */
    public void stopUpdates() {
        if (locationEngine != null) {
            locationEngine.g();
            locationEngine.f(this);
            locationEngine.c();
            locationEngine = null;
        }
    }

    public void removeUpdates(g_2 callback) {
        if (locationEngine != null) {
            locationEngine.f(callback);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "On location changed: location !=null " + (location != null));
    }
}
