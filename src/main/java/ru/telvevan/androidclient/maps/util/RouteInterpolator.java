/*
 * Densifies a depth track: interpolateRoute walks consecutive pairs of points, and
 * interpolateSegment splits each straight segment into evenly spaced vertices. Each vertex gets a
 * time stepped evenly between the two ends, plus the starting point's map id and depth. Latitude
 * is used as x and longitude as y throughout.
 */
package ru.telvevan.androidclient.maps.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import math.geom2d.Point2D;
import math.geom2d.line.Line2D;

import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;

public class RouteInterpolator
{
    private static DepthPoint createInterpolatedPoint(Point2D interpolated, DepthPoint prevPoint, long diffTime) {

        return new DepthPoint(prevPoint.getMapId(), interpolated.getX(), interpolated.getY(), prevPoint.getDepth(), diffTime);
    }

    private static List<DepthPoint>interpolateSegment(DepthPoint prevPoint, DepthPoint newPoint) {

        Point2D start = toPoint2D(prevPoint);
        Point2D end = toPoint2D(newPoint);
        Line2D line = new Line2D(start, end);
        // один промежуточный узел на каждые 0.5 единицы расстояния
        // (at least one step, so a segment shorter than 0.5 m keeps its end points)
        Collection<Point2D> vertices = line.asPolyline(Math.max(1, (int) (prevPoint.distanceTo(newPoint) / 0.5))).vertices();
        List<DepthPoint> result = new ArrayList<>();
        // Integer division, so 9000 ms over 4 vertices gives steps of 3000 ms from prevPoint's
        // time to newPoint's time.
        long diffTime = (newPoint.getTimePosition() - prevPoint.getTimePosition()) / (vertices.size() - 1);
        long currentDiff = prevPoint.getTimePosition();
        for (Point2D vertex : vertices) {
            // A NaN vertex is skipped, but the time still advances, so later vertices keep their
            // own time slots.
            if (!Double.isNaN(vertex.getX()) && !Double.isNaN(vertex.getY())) {
                result.add(createInterpolatedPoint(vertex, prevPoint, currentDiff));
            }
            currentDiff += diffTime;
        }
        return result;
    }

    private static Point2D toPoint2D(DepthPoint point) {

        return new Point2D(point.getLatitude(), point.getLongitude());
    }

    public static List<DepthPoint> interpolateRoute(List<DepthPoint> route) {

        // Fewer than two points returns the same list instance; otherwise segments are
        // concatenated, so a shared point can appear once as one segment's end and again as the
        // next one's start.
        if (route.size() < 2) return route;
        List<DepthPoint> result = new ArrayList<>();
        for (int i = 0; i<route.size()-1; i++) {
            DepthPoint prevPoint = route.get(i);
            DepthPoint newPoint = route.get(i + 1);
            result.addAll(interpolateSegment(prevPoint, newPoint));
        }
        return result;
    }
}
