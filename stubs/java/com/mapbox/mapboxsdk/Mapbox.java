// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * The SDK's entry point. It keeps the application context; nothing is fetched, so the access
 * token is not used.
 */
public final class Mapbox {

    private static Mapbox instance;

    private Context context;

    private Mapbox() {
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static Context getApplicationContext() {
        return instance.context;
    }
}
