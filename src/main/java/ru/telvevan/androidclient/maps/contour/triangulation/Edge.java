/*
 * Holds one triangulation edge as its two end vertices and projects points onto it.
 */
package ru.telvevan.androidclient.maps.contour.triangulation;

/**
 * An edge of the triangulation between two depth samples.
 */
public class Edge {
    public final DepthVertex start;
    public final DepthVertex end;

    Edge(DepthVertex start, DepthVertex end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The foot of the perpendicular from p onto this edge, or null when it falls outside the edge.
     */
    public Point2D closestPoint(Point2D p) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        // t is the projection of p along the edge. For the edge (0,0)-(2,0) and p = (1,1), t = 2/4
        // = 0.5, which gives (1,0); p = (3,1) gives t = 1.5 and null.
        double t = ((p.x - start.x) * dx + (p.y - start.y) * dy) / (dx * dx + dy * dy);
        // A zero-length edge gives 0/0 = NaN, and the negated test also rejects NaN, so the result
        // is null.
        if (!(t >= 0 && t <= 1)) {
            return null;
        }
        return new Point2D(start.x + t * dx, start.y + t * dy);
    }
}
