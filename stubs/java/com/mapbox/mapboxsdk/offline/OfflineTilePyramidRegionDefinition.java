// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * The map tiles inside bounds, over a range of zoom levels. No tiles are fetched, so the style and
 * pixel ratio are not kept.
 */
public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {

    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;

    /**
     * Style URL and pixel ratio are dropped here, while the real SDK class keeps both and returns
     * them from getStyleURL and getPixelRatio.
     */
    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom,
                                              float pixelRatio) {
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    /**
     * The number of Web Mercator tiles (2^z by 2^z at zoom z) that cover the bounds at each whole
     * zoom level from minZoom to maxZoom.
     */
    long tileCount() {
        LatLng northEast = bounds.getNorthEast();
        LatLng southWest = bounds.getSouthWest();
        long count = 0;
        for (int zoom = (int) Math.floor(minZoom); zoom <= (int) Math.floor(maxZoom); zoom++) {
            long tiles = 1L << zoom;
            long columns = tile(tiles, (northEast.getLongitude() + 180) / 360) - tile(tiles, (southWest.getLongitude() + 180) / 360) + 1;
            long rows = tile(tiles, mercatorY(southWest.getLatitude())) - tile(tiles, mercatorY(northEast.getLatitude())) + 1;
            count += columns * rows;
        }
        return count;
    }

    private static long tile(long tiles, double fraction) {
        return Math.max(0, Math.min(tiles - 1, (long) Math.floor(fraction * tiles)));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
