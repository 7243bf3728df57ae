/*
 * Turns stored depth samples into contour levels and passes them, with map lists, saved places and
 * depth readouts, to a DepthMapView. Reads go through MapDao on the io scheduler, contour building
 * runs on the computation scheduler, and results reach the view on the Android main thread.
 * generateDepthMap sets depthMap and fills the shared depthLayers level by level. Once it
 * completes, the layers are reversed and loadDepthInfo computes depth marks, while selectAreaAt
 * and the depth reports read the same state. dispose nulls the view and lists, so callbacks catch
 * NullPointerException.
 */
package ru.telvevan.androidclient.maps.view.depthmap;

import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import math.geom2d.Point2D;
import math.geom2d.line.DegeneratedLine2DException;
import math.geom2d.polygon.Polygons2D;
import math.geom2d.polygon.SimplePolygon2D;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.contour.cache.DepthMapCache;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;

public class DepthMapPresenter extends DepthMapPresenterBase {
    private static final String logTag = "l";
    private MapDao repository = null;
    private DepthMapView view = null;

    /**
     * Contour-side DepthMap, written fully qualified because the repository DepthMap with the same
     * simple name is imported. It is set on the computation thread inside generateDepthMap and
     * read by the depth lookups.
     */
    private ru.telvevan.androidclient.maps.contour.DepthMap depthMap = null;
    /**
     * Contour levels in arrival order, 0 to 15, while generating. onComplete reverses them in
     * place, so index 0 then holds level 15.
     */
    private ArrayList<ContourResult> depthLayers = new ArrayList<>();
    private List<DepthMap> mapList = null;
    /**
     * Subscriber of the current generation; each generateDepthMap call disposes it and then
     * replaces it.
     */
    private DisposableSubscriber<ContourResult> subscriber = null;

    public DepthMapPresenter(MapDao repository, DepthMapView view) {
        this.repository = repository;
        this.view = view;
    }

    // Samples roughly `accuracy` vertices of the area; on a degenerate edge retries with a coarser sampling.
    private boolean containsPoint(List<LatLng> area, LatLng point, float accuracy) {
        try {

            // Fewer than four vertices gives false without building a polygon.
            if (area.size() < 4) return false;

            // Example: 50 vertices with accuracy 20 gives step ceil(2.5) = 3, so indices 0, 3,
            // ..., 48 are kept, 17 vertices in all; with 20 or fewer vertices every one is used.
            int step = area.size() > accuracy ? (int) Math.ceil(area.size() / accuracy) : 1;

            List<Point2D> points = new ArrayList<>();
            // The bound size()-1 leaves the last vertex out of the sample.
            for (int i=0; i<area.size()-1; i+=step) {
                LatLng p = area.get(i);
                // Latitude becomes x and longitude y, the same mapping toPolygon and subtractHoles
                // use, so results convert back directly.
                points.add(new Point2D(p.getLatitude(), p.getLongitude()));
            }

            Point2D coord = new Point2D(point.getLatitude(), point.getLongitude());
            SimplePolygon2D polygon2D = new SimplePolygon2D();
            for (Point2D p : points)
                polygon2D.addVertex(p);
            points.clear();

            return polygon2D.getRing().isInside(coord);

        } catch (DegeneratedLine2DException e) {
            // Each retry lowers accuracy by 2, so step grows and fewer vertices are sampled; with
            // 50 vertices, accuracy 18 gives step 3 and 16 gives step 4.
            return containsPoint(area, point, accuracy - 2f);
        }
    }
    
    /**
     * Returns the sample with the greatest depth from depthMap, or null when none is above 0,
     * since the running maximum starts at 0; ties keep the earlier point. Example: depths 0, 2.5,
     * 1 give the mark at the second point with 2.5.
     */
    private DepthMark findDeepestPoint(List<LatLng> area) {
        LatLng deepestPoint = null;
        double deepest = 0;
        
        for (int i=0; i<area.size(); i++) {
            LatLng p = area.get(i);
            double d = depthMap.depthAt(p);
            
            
            if (d > deepest) {
                deepest = d;
                deepestPoint = p;
            }
        }

        if (deepestPoint == null)
            return null;


        return new DepthMark(deepestPoint, deepest);
    }

    /**
     * Looks for a point shallower than the first one: the first depth only seeds the minimum, so
     * the first point is never returned. Example: depths 3, 2, 4 give the mark at 2, while depths
     * 2, 3 give null. An empty area, or a minimum that is zero within isZero's tolerance, also
     * yields null.
     */
    private DepthMark findShallowestPoint(List<LatLng> area) {

        LatLng shallowestPoint = null;
        double shallowest = -1;
        
        for (LatLng p : area) {
            double d = depthMap.depthAt(p);

            if (shallowest != -1) {
                if (d < shallowest) {
                    shallowest = d;
                    shallowestPoint = p;
                }
            } else {
                // the first depth is only taken as the reference value
                shallowest = d;
            }
        }

        if (shallowestPoint == null || isZero(shallowest) || shallowest == -1)
            return null;

        return new DepthMark(shallowestPoint, shallowest);
    }

    /**
     * Subtracts only the last ring in holes from area, and the difference's vertices are mapped
     * back with x as latitude and y as longitude. holes must not be empty, or get(size()-1)
     * throws.
     */
    private List<LatLng> subtractHoles(List<LatLng> area, List<List<LatLng>> holes) {
        List<LatLng> out = new ArrayList<>();

        for (Point2D p : Polygons2D.difference(
                toPolygon(area),
                toPolygon(holes.get(holes.size()-1))
        ).vertices())
            out.add(new LatLng(p.getX(), p.getY()));
        
        return out;
    }
    
    /**
     * Searches the hole rings of every polygon in every layer; when several contain the point, the
     * last one met in layer order wins. Returns null if none does.
     */
    private List<LatLng> findAreaContaining(LatLng point) {

        List<LatLng> areaToShow = null;

        for (ContourResult l : depthLayers) {
            for (ContourResult.ContourPolygon cp : l.getPolygons()) {
                for (List<LatLng> h : cp.getHolePoints()) {
                    if (containsPoint(h, point, 20f)) {
                        areaToShow = h;
                    }
                }
            }
        }

        if (areaToShow != null) return areaToShow;
        
        return null;
    }

    /**
     * Measures the diagonal of the area's bounding box with LatLng.distanceTo, which works in
     * metres; a diagonal under 5 counts as too small.
     */
    private boolean isTooSmall(List<LatLng> area) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        bounds.includes(area);
        LatLngBounds b = bounds.build();

        return b.getNorthEast().distanceTo(b.getSouthWest()) < 5;
    }
    
    /**
     * Walks layers in list order and returns a result for the first polygon that is not too small
     * and whose outer ring holds the point; null if none matches.
     */
    private List<LatLng> findAreaWithHole(LatLng point) {
        
        for (int layer=0; layer<depthLayers.size(); layer++) {
            ContourResult l = depthLayers.get(layer);
            
            for (ContourResult.ContourPolygon cp : l.getPolygons()) {

                List<LatLng> areaToShow = cp.getOuterPoints();

                if (isTooSmall(areaToShow))
                    continue;

                if (containsPoint(areaToShow, point, 20f)) {

                    boolean containsHole = false;
                    List<List<LatLng>> holes = new ArrayList<>(cp.getHolePoints());

                    // the upper level's outline is treated as a hole when the point lies outside it
                    if (layer > 1 && layer < depthLayers.size()) {
                        // Applies only from index 2 on; the upper level is the outer ring of the
                        // first polygon in the previous layer.
                        List<LatLng> upperlevel = depthLayers.get(layer - 1).getPolygons().get(0).getOuterPoints();
                        boolean containsPreviousPolygon = containsPoint(upperlevel, point, 20f);

                        if (!containsPreviousPolygon) {
                            holes.add(upperlevel);
                        }
                    }

                    // With no holes, the outer ring is returned as is.
                    if (holes.isEmpty())
                        return areaToShow;


                    // containsHole ends up holding the test against the last ring in holes only.
                    for (List<LatLng> h : holes) {
                        containsHole = containsPoint(h, point, 20f);
                    }

                    if (!containsHole) {
                        return areaToShow;
                    } else {

                        // subtractHoles then cuts away that same last ring.
                        return subtractHoles(areaToShow, holes);
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * onNext stores each layer and forwards it to the view. onComplete reverses the stored
     * layers, notifies the view, then starts loadDepthInfo, which needs the full set.
     * NullPointerException is caught because dispose nulls view.
     */
    private DisposableSubscriber<ContourResult> createObserver() {
        return new DisposableSubscriber<ContourResult>() {
            @Override
            public void onNext(ContourResult polygons) {
                try {
                    depthLayers.add(polygons);
                    view.addDepthLayer(polygons);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {
                try {
                    // If dispose has already set depthLayers to null, nothing runs.
                    if (depthLayers != null) {
                        Collections.reverse(depthLayers);
                        view.onLayersReady();
                        loadDepthInfo();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable t) {
                try {
                    view.onError(t.getMessage());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
    /**
     * Builds a polygon with latitude as x and longitude as y in the given vertex order; unlike
     * containsPoint, it does no sampling.
     */
    private SimplePolygon2D toPolygon(List<LatLng> points) {
        SimplePolygon2D polygon2D = new SimplePolygon2D();
        for (LatLng p : points)
            polygon2D.addVertex(new Point2D(p.getLatitude(), p.getLongitude()));
        
        return polygon2D;
    }

    /**
     * For each hole ring of each polygon, gathers that layer's sample points (getPoints) lying
     * inside the ring and keeps the shallowest. The HashSet drops marks equal in point and depth,
     * so a sample found through several rings is listed once; output order follows HashSet
     * iteration, not layer order.
     */
    private List<DepthMark> collectShallowestPoints() {
        List<LatLng> area = new ArrayList<>();
        Set<DepthMark> shallowestPoints = new HashSet<>();

        for (ContourResult l : depthLayers) {

            for (ContourResult.ContourPolygon p : l.getPolygons()) {
                for (List<LatLng> h : p.getHolePoints()) {

                    for (LatLng el : l.getPoints()) {
                        if (containsPoint(h, el, 20f)) {
                            area.add(el);
                        }
                    }

                    DepthMark s = findShallowestPoint(area);

                    if (s != null) {
                        shallowestPoints.add(s);
                    }

                    // area is reused across rings, so clearing keeps one ring's points out of the
                    // next.
                    area.clear();
                }
            }
        }

        return new ArrayList<>(shallowestPoints);
    }

    /**
     * Same scheme as collectShallowestPoints, but over each polygon's outer ring and keeping the
     * deepest sample.
     */
    private List<DepthMark> collectDeepestPoints() {

        Set<DepthMark> deepestPoints = new HashSet<>();
        List<LatLng> area = new ArrayList<>();

        for (int layer=0; layer<depthLayers.size(); layer++) {
            ContourResult l = depthLayers.get(layer);

            for (ContourResult.ContourPolygon p : l.getPolygons()) {

                List<LatLng> thisLayerArea = p.getOuterPoints();

                for (LatLng el : l.getPoints()) {
                    if (containsPoint(thisLayerArea, el, 20f)) {
                        area.add(el);
                    }
                }

                DepthMark d = findDeepestPoint(area);

                if (d != null)
                    deepestPoints.add(d);

                area.clear();
            }
        }

        return new ArrayList<>(deepestPoints);
    }
    
    /**
     * Adds the map's correction value to every point in place and clamps results below zero to 0,
     * then returns the same list. Example: depth 1.5 with correction -2 gives 0, and depth 3 gives
     * 1.
     */
    private List<DepthPoint> applyOffset(DepthMap map, List<DepthPoint> points) {
        for (DepthPoint depthPoint : points) {
            if (depthPoint.getDepth() + map.getCorrectionValue() < 0) {
                depthPoint.setDepth(0);
            } else {
                depthPoint.setDepth(depthPoint.getDepth() + map.getCorrectionValue());
            }
        }
        
        return points;
    }

    /**
     * Stores the list by reference, so the clear in dispose empties the caller's list too.
     */
    void setMaps(List<DepthMap> maps) {
        mapList = maps;
    }

    @Override
    public void dispose() {
        // Paired with DepthMapCache.prepare in generateDepthMap.
        DepthMapCache.release();

        // Each step sits in its own try because a field may already be null, such as subscriber
        // before any generation or every field after an earlier dispose; one failure does not stop
        // the rest.
        try { subscriber.dispose(); } catch (Exception ignore) { }
        try { depthLayers.clear(); } catch (Exception ignore) { }
        try { mapList.clear(); } catch (Exception ignore) { }

        // After this, callbacks still in flight find view null; most wrap their view calls to
        // catch the resulting NullPointerException.
        repository = null;
        view = null;
        depthMap = null;
        depthLayers = null;
        mapList = null;
        subscriber = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Inserts the place on the io scheduler and shows it on the main thread on success; the
     * callable always yields TRUE, so any failure surfaces as onError.
     */
    public void savePoint(MyPlace place) {
        DisposableSingleObserver<Boolean> disposableObserver = new DisposableSingleObserver<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                view.showPoint(place);
            }

            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }
        };
        Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                repository.insertMyPlace(place);
                return Boolean.TRUE;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(disposableObserver);
        disposables.add(disposableObserver);
    }

    /**
     * Runs both collect passes on the computation scheduler. concat subscribes to the shallowest
     * pass only after the deepest one completes, so the view gets the deepest list first.
     */
    void loadDepthInfo() {
        // Any list reaching onNext, deepest or shallowest, goes to showDeepestPoints.
        DisposableObserver<List<DepthMark>> observer = new DisposableObserver<List<DepthMark>>() {
            @Override
            public void onNext(List<DepthMark> points) {
                try {
                    view.showDeepestPoints(points);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        };
        Observable.concat(
                Observable.fromCallable(() -> collectDeepestPoints()),
                Observable.fromCallable(() -> collectShallowestPoints())
        ).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(observer);
        disposables.add(observer);
    }

    /**
     * depthMap is assigned only inside generateDepthMap's emitter; before that nothing is shown.
     * A negative depth means no value and shows nothing.
     */
    public void reportDepthAt(LatLng point) {
        if (depthMap == null)
            return;
        double depth = depthMap.depthAt(point);

        if (depth >= 0) {
            view.showDepthAt(depth, point);
        }
    }
    
    /**
     * Shows only the first vertex of the polygon, in list order, whose depth is non-negative, then
     * stops; nothing is shown if none qualifies.
     */
    void reportFirstDepth(List<LatLng> polygon) {
        if (depthMap == null)
            return;
        for (LatLng point : polygon) {
            double depth = depthMap.depthAt(point);

            if (depth >= 0) {
                view.showFirstDepth(depth, point);
                break;
            }
        }
    }

    /**
     * Fetches the maps of the same session and shows them with the given map inserted at index 0;
     * the result list must be mutable for that insert.
     */
    public void loadMapsFor(DepthMap map) {
        DisposableSingleObserver<List<DepthMap>> disposableObserver = new DisposableSingleObserver<List<DepthMap>>() {
            @Override
            public void onSuccess(List<DepthMap> result) {
                try {
                    Log.i(logTag, "Map: " + map.getName());

                    result.add(0, map);

                    view.showMaps(result);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable e) {
                try {
                    view.onError(e.getMessage());
                } catch (NullPointerException npe) {
                    e.printStackTrace();
                }
            }
        };
        repository
                .findDepthMapsBySession(map.getSessionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposableObserver);
        disposables.add(disposableObserver);
    }

    /**
     * Builds one cluster of depth points per map: the given map first, then the session's stored
     * maps, each corrected by its own correction value. map and toList keep that order, so
     * clusters.get(0) belongs to the given map.
     */
    public void loadDepthPoints(DepthMap map, boolean includeUnchecked) {

        DisposableSingleObserver<List<List<DepthPoint>>> disposableObserver = new DisposableSingleObserver<List<List<DepthPoint>>>() {
            @Override
            public void onSuccess(List<List<DepthPoint>> clusters) {
                Log.d(logTag, "Map DepthPointsLoaded");
                try {
                    view.showDepthSamples(clusters);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                try {
                    view.onError(e.getMessage());
                } catch (NullPointerException npe) {
                    e.printStackTrace();
                }
            }
        };
        repository
                .findDepthMapsBySession(map.getSessionId())
                .flatMapObservable(list -> {
                    // Inserts into the fetched list, so that list must be mutable.
                    list.add(0, map);

                    return Observable.fromIterable(list);
                })
                .map(m -> {
                    List<DepthPoint> points = repository.getDepthPoints(m.getId());

                    // applyOffset changes the points in place, so its return value is not needed
                    // here.
                    applyOffset(m, points);

                    return points;
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(disposableObserver);
        disposables.add(disposableObserver);
    }

    public void generateDepthMap(List<List<DepthPoint>> clusters) {

        // Ends the previous generation before subscriber is replaced; the new one starts with no levels.
        if (subscriber != null)
            subscriber.dispose();
        depthLayers.clear();

        subscriber = createObserver();

        // Paired with DepthMapCache.release in dispose.
        DepthMapCache.prepare();
        
        Flowable.create(new FlowableOnSubscribe<ContourResult>() {
                    @Override
                    public void subscribe(FlowableEmitter<ContourResult> emitter) throws Exception {
                        // Built on the computation thread; reportDepthAt and reportFirstDepth
                        // return early until this assignment has run.
                        depthMap = new ru.telvevan.androidclient.maps.contour.DepthMap(clusters, 0);
                        
                        // Emits 16 levels, 0 through 15, each built by buildTile(i, 15) and tagged
                        // with its index; BUFFER keeps them all if the main thread falls behind.
                        for (int i=0; i<=15; i++) {
                            ContourResult l = depthMap.buildTile(i, 15);
                            l.setLevel(i);
                            emitter.onNext(l);
                        }
                        
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(subscriber);
        disposables.add(subscriber);
    }

    public void loadSavedPoints() {
        DisposableSingleObserver<List<MyPlace>> disposableObserver = new DisposableSingleObserver<List<MyPlace>>() {
            @Override
            public void onSuccess(List<MyPlace> result) {
                try {
                    view.showPoints(result);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                try {
                    view.onError(e.getMessage());
                } catch (NullPointerException npe) {
                    e.printStackTrace();
                }
            }
        };
        // Loads every saved place on the io scheduler and shows the list on the main thread.
        repository.getAllMyPlaces().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(disposableObserver);

        disposables.add(disposableObserver);
    }

    /**
     * Hole rings are tried first, and the outer-ring search runs only if no hole contains the
     * point. If both return null, nothing is shown.
     */
    public void selectAreaAt(LatLng point) {
        List<LatLng> areaToShow = findAreaContaining(point);

        if (areaToShow != null) {
            try {
                view.showPolygon(areaToShow);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return;
        }

        areaToShow = findAreaWithHole(point);

        if (areaToShow != null)
            try {
                view.showPolygon(areaToShow);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
    }
    
    /**
     * Treats values within 1e-5 of zero, bounds included, as zero.
     */
    private boolean isZero(double d) {
        return d >= -1E-5 && d <= 1E-5 ;
    }

    /**
     * Point-and-depth pair with no setters; equals and hashCode cover both fields, which lets the
     * collect passes deduplicate marks in a HashSet.
     */
    public static class DepthMark {
        
        private LatLng point;
        private double depth;

        public DepthMark(LatLng p, double depth) {
            this.point = p;
            this.depth = depth;
        }

        public LatLng getPoint() {
            return point;
        }

        public double getDepth() {
            return depth;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || DepthMark.class != o.getClass()) return false;

            DepthMark that = (DepthMark) o;

            // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, matching
            // the bit-based hash below.
            if (Double.compare(that.depth, depth) != 0) return false;
            return point != null ? point.equals(that.point) : that.point == null;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            result = point != null ? point.hashCode() : 0;
            temp = Double.doubleToLongBits(depth);
            // Folds the 64-bit depth bits into an int the way Double.hashCode does, then combines
            // it with the point's hash using the usual 31 multiplier.
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }
}
