// Stand-in for Crashlytics, written for this project's Robolectric host; not the real Crashlytics SDK.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting core kit. It reports nothing, whether disabled or not.
 */
public class CrashlyticsCore extends Kit {

    public static class Builder {
        /**
         * Ignores the flag, which the real builder honours.
         */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
