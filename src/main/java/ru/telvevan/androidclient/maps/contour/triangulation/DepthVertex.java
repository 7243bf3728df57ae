/*
 * Pairs a triangulation point with its depth. longitude and latitude repeat the inherited x and y,
 * and value repeats depth; value is the field Triangle interpolates.
 */
package ru.telvevan.androidclient.maps.contour.triangulation;

/**
 * A depth sample as a triangulation vertex: x = longitude, y = latitude, value = depth.
 */
public class DepthVertex extends Point2D {
    public final double longitude;
    public final double latitude;
    public final double depth;
    public final double value;

    public DepthVertex(double longitude, double latitude, double depth) {
        super(longitude, latitude);
        this.longitude = longitude;
        this.latitude = latitude;
        this.depth = depth;
        this.value = depth;
    }
}
