// Stand-in for Crashlytics, written for this project's Robolectric host; not the real Crashlytics SDK.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting kit. It reports nothing.
 */
public class Crashlytics extends Kit {

    public static class Builder {
        /**
         * Drops the core; the real builder keeps it.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
