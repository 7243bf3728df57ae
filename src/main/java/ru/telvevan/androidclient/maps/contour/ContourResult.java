/*
 * Holds the outcome of one contour extraction. The constructor nests the raw outlines into outer
 * rings with holes, and transformAll later maps the rings and extreme points from grid positions
 * to LatLng values. The projected lists are filled only by transformAll, so getPoints is empty and
 * the ring getters return null before it runs.
 */
package ru.telvevan.androidclient.maps.contour;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import math.geom2d.AffineTransform2D;
import math.geom2d.Point2D;
import math.geom2d.polygon.SimplePolygon2D;

public class ContourResult {

    private Set<Point2D> extremePoints;
    private List<ContourPolygon> polygons;
    private List<LatLng> points;
    private int level;

    ContourResult(List<SimplePolygon2D> polygons, Set<Point2D> extremePoints){
        this.extremePoints = extremePoints;
        this.polygons = groupPolygons(polygons);

        this.points = new ArrayList<>();
    }

    /**
     * Grid row maps to latitude and column to longitude: lat = pixelCount * y + tlatitude -
     * margin, lon = pixelCount * x + tlongitude - margin. For example, x 4, y 2, pixelCount 0.001,
     * tlatitude 55, tlongitude 37 and margin 0.01 give (54.992, 36.994). Results are appended to
     * points.
     */
    private ContourResult transformPoints(double tlatitude, double tlongitude, double pixelCount, double margin){

        for (Point2D p : extremePoints){

            AffineTransform2D t = new AffineTransform2D(
                    0.0 , pixelCount, tlatitude - margin,
                    pixelCount, 0.0, tlongitude - margin);

            Point2D q = p.transform(t);

            points.add(new LatLng( q.getX(), q.getY() ));
        }

        return this;
    }

    /**
     * Each polygon's parent is the nearest earlier polygon containing its first vertex, and the
     * parity of the nesting depth decides outer or hole. With A, then B inside A, then C inside B,
     * A is outer, B is a hole of A and C starts a new outer. Only earlier polygons are tested, so
     * the result depends on input order.
     */
    private List<ContourPolygon> groupPolygons(List<SimplePolygon2D> polygons){
        List<ContourPolygon> res = new ArrayList<>();

        int pi[] = new int[polygons.size()];
        boolean out[] = new boolean[polygons.size()];

        for (int i = 0; i < polygons.size(); i++){
            pi[i] = -1;
            out[i] = true;
            for (int j = i-1; j >= 0; j--){
                if ( polygons.get(j).contains(polygons.get(i).vertex(0)) ) {
                    pi[i] = j;
                    out[i] = !out[j];
                    break;
                }
            }
        }

        for (int i = 0; i < polygons.size(); i++){
            if (out[i]){
                ContourPolygon poly = new ContourPolygon(polygons.get(i));
                for (int j = i+1; j < polygons.size(); j++){
                    // A hole is attached only to its direct parent.
                    if( pi[j] == i ) poly.addHole( polygons.get(j) );
                }

                res.add(poly);
            }
        }

        return res;
    }

    /**
     * Has to run before the projected getters are read.
     */
    ContourResult transformAll(double tlatitude, double tlongitude, double pixelCount, double margin){

        for (ContourPolygon cp : polygons){
            cp.project(tlatitude, tlongitude, pixelCount, margin);
        }
        transformPoints(tlatitude, tlongitude, pixelCount, margin);

        return this;
    }


    public List<LatLng> getPoints() {
        return points;
    }

    public List<ContourPolygon> getPolygons() {
        return polygons;
    }

    public int getLevel() { return level;}

    public void setLevel(int level) { this.level = level;}



    public class ContourPolygon{

        private SimplePolygon2D outline;
        private List<SimplePolygon2D> holes;

        private List<LatLng> outerPoints;
        private List<List<LatLng>> holePoints;

        ContourPolygon(SimplePolygon2D outline){
            this.outline = outline;
            this.holes = new ArrayList<>();
        }

        private void project(double tlatitude, double tlongitude, double pixelCount, double margin){

            outerPoints = toLatLngs(outline, tlatitude, tlongitude, pixelCount, margin);

            holePoints = new ArrayList<>();
            for (SimplePolygon2D h : holes){
                holePoints.add(toLatLngs(h, tlatitude, tlongitude, pixelCount, margin));
            }
        }

        /**
         * Uses the same mapping as transformPoints, applied to every vertex in polygon order.
         */
        private List<LatLng> toLatLngs(SimplePolygon2D poly, double tlatitude, double tlongitude, double pixelCount, double margin){
            List<LatLng> l = new ArrayList<>();
            Collection<Point2D> ll = poly.transform(
                    new AffineTransform2D(0.0, pixelCount, tlatitude - margin,
                                          pixelCount, 0.0, tlongitude - margin))
                    .vertices();

            for (Point2D p : ll) {
                l.add(new LatLng(p.getX(), p.getY()));
            }

            return l;
        }

        void addHole(SimplePolygon2D  hole){
            this.holes.add(hole);
        }

        public List<List<LatLng>> getHolePoints() {
            return holePoints;
        }

        public List<LatLng> getOuterPoints() {
            return outerPoints;
        }

    }

}
