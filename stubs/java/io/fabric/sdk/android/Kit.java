// Stand-in for Fabric, written for this project's Robolectric host; not the real Fabric SDK.
package io.fabric.sdk.android;

/**
 * A service that Fabric starts.
 */
public abstract class Kit {
}
