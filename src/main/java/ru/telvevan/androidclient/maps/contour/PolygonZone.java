/*
 * Keeps a triangulated set of depth samples. Incoming tracks are thinned by simplify, turned into
 * DepthVertex points and triangulated. Later batches add only points lying outside existing
 * triangles, and then the whole point set is triangulated again. The points list and the current
 * triangulation are shared by all methods, and after dispose both are null, so the zone must not
 * be used again.
 */
package ru.telvevan.androidclient.maps.contour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.telvevan.androidclient.maps.contour.triangulation.TriangulationBuilder;
import ru.telvevan.androidclient.maps.contour.triangulation.Edge;
import ru.telvevan.androidclient.maps.contour.triangulation.DepthVertex;
import ru.telvevan.androidclient.maps.contour.triangulation.Triangle;
import ru.telvevan.androidclient.maps.contour.triangulation.Triangulation;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;

public class PolygonZone {

    private Triangulation triangulation;
    private List<DepthVertex> points = new ArrayList<>();


    PolygonZone(List<DepthPoint> sample0) {

        List<DepthPoint> sample = simplify(sample0);

        for( DepthPoint s : sample){
            points.add( new DepthVertex(s.getLongitude(), s.getLatitude(), s.getDepth()) );
        }

        triangulate();
    }

    private boolean isCoveredByTriangle(DepthVertex point){

        if (triangulation == null) return false;

        for (Triangle t : triangulation.getTriangles()){
            if (t.contains(point)){
                return true;
            }
        }

        return false;
    }

    /**
     * Lists of fewer than four points are returned as given. Otherwise the first point is kept,
     * and each middle point goes through keepPoint against the last kept point. The final point is
     * kept when its step from the last kept point is gentle. Up to two leading points are then
     * dropped if the steps after them are steep. The result is a subList view.
     */
    public static List<DepthPoint> simplify(List<DepthPoint> raw){

        if( raw.size() < 4 ){ return  raw; }

        List<DepthPoint> res = new ArrayList<>();
        DepthPoint cur = raw.get(0);
        DepthPoint last = cur;

        res.add(last);

        for(int i=1; i< raw.size()-1; i++){

            cur  = raw.get(i);
            DepthPoint next1 = raw.get(i+1);
            DepthPoint next2;
            if(i != raw.size()-2){
                next2 = raw.get(i+2);
            }else{
                next2 = null;
            }

            if ( keepPoint(last, cur, next1, next2) ){
                res.add(cur);

                last = cur;
            }
        }

        DepthPoint last_point = raw.get(raw.size()-1);
        if( hasSmallSlope(last, last_point) ) {
            res.add(last_point);
        }

        int start = 0;

        if( res.size() > 1 && !hasSmallSlope( res.get(0), res.get(1) )){
            start = 1;
        }

        // This overrides the first check, so a steep step between the second and third points
        // drops both of the first two.
        if( res.size() > 2 && !hasSmallSlope( res.get(1), res.get(2) )){
            start = 2;
        }

        return res.subList(start, res.size());
    }

    private static boolean hasSmallSlope(DepthPoint a, DepthPoint b){
        // Depth change per unit of distanceTo; a change of 3 over a distance of 2 gives 1.5, which
        // counts as steep.
        double slope = Math.abs( (a.getDepth() - b.getDepth()) / a.distanceTo(b));
        return slope <= 1;
    }

    /**
     * A steep step from the last kept point is still accepted when two more points follow and the
     * step to next1 is gentle. One of two further conditions must also hold: the step after next1
     * is gentle, or the depth moves in the same direction across the last-to-cur and
     * next1-to-next2 steps.
     */
    private static boolean keepPoint(DepthPoint last, DepthPoint cur, DepthPoint next1, DepthPoint next2){

        if (hasSmallSlope(last, cur)) {
            return true;
        }

        if ( next2 != null && hasSmallSlope(cur, next1) ){

            if ( hasSmallSlope( next1, next2 ) ) {
                return true;
            }

            if ( (last.getDepth() < cur.getDepth()) == (next1.getDepth() < next2.getDepth()) ){
                return true;
            }
        }


        return false;
    }

    /**
     * Only points outside every existing triangle are added; with no triangulation yet, all are.
     */
    private void addPoints(List<DepthPoint> sample) {

        for (DepthPoint s : sample) {
            DepthVertex p = new DepthVertex(s.getLongitude(), s.getLatitude(), s.getDepth());

            if ( !isCoveredByTriangle(p) ) {
                points.add(p);
            }
        }
    }

    /**
     * Shuffles points in place before building. On failure the previous triangulation is kept, and
     * the builder is released in either case.
     */
    private boolean triangulate(){

        Collections.shuffle(points);

        TriangulationBuilder map = new TriangulationBuilder(points);

        boolean ok = map.build();

        if(ok){
            triangulation = map.getTriangulation();
            triangulation.prepare();
        }
        map.release();

        return  ok;
    }

    public void dispose(){
        try {
            points.clear();
        }catch (Exception e){
            //nevermind
        }

        try{
            // If no triangulation was ever built, the call throws and the exception is ignored.
            triangulation.release();
        }catch (Exception e){
            //nevermind
        }

        points = null;
        triangulation = null;
    }

    /**
     * Needs a successful triangulate first, since triangulation is null otherwise.
     */
    List<Edge> getSegments(){
        triangulation.prepareSegments();

        return triangulation.getEdges();
    }

    public List<DepthPoint> toSamples(){
        List<DepthPoint> samples = new ArrayList<>();

        // The order follows the shuffled points list, not the input order.
        for( DepthVertex p : points){
            samples.add( new DepthPoint(0L, p.latitude, p.longitude, p.depth) );
        }

        return samples;
    }

    List<Triangle> getTriangles(){
        return triangulation.getTriangles();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Stops at the first batch that fails to triangulate; that batch's points stay in points and
     * later batches are skipped.
     */
    void addBatches(List<List<DepthPoint>> batches) {

        for (List<DepthPoint> b : batches){
            addPoints( simplify(b) );

            boolean ok = triangulate();

            if (!ok){
                break;
            }
        }
    }
}
