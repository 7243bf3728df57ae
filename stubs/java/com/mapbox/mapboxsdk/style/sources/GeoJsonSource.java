// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;

/**
 * GeoJSON features under an id; the latest features given are kept and can be read back.
 */
public class GeoJsonSource extends Source {

    private FeatureCollection features;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        this.features = features;
    }

    public void setGeoJson(FeatureCollection features) {
        // Only stored; the real SDK hands the features to the native map.
        this.features = features;
    }

    /**
     * Stand-in read-back of the kept features.
     */
    public FeatureCollection getFeatureCollection() {
        return features;
    }
}
