// Stand-in for Fabric, written for this project's Robolectric host; not the real Fabric SDK.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts kits; the stand-in kits report nothing, so there is nothing to start.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // Real Fabric keeps one shared instance; this makes a new one each call.
        return new Fabric();
    }
}
