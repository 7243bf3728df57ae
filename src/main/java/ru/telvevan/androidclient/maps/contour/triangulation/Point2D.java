/*
 * An immutable plane point that the depth vertices extend.
 */
package ru.telvevan.androidclient.maps.contour.triangulation;

/**
 * A point of the plane the depth grid is built in: x is the longitude and y the latitude.
 */
public class Point2D {
    public final double x;
    public final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double distanceTo(Point2D p) {
        // A straight-line distance in the units of x and y, so in degrees rather than metres.
        return Math.hypot(x - p.x, y - p.y);
    }
}
