/*
 * Receives what the depth-map presenter produces: map lists, depth samples, contour layers and
 * their completion, saved places, selected areas, depth readouts, depth marks and error messages.
 * The presenter calls most of these from main-thread observers, and showDeepestPoints receives
 * both the deepest and the shallowest marks.
 */
package ru.telvevan.androidclient.maps.view.depthmap;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;

public interface DepthMapView {
    void showMaps(List<DepthMap> maps);
    void showDepthSamples(List<List<DepthPoint>> depthPointsList);
    void showPoint(MyPlace myPoint);
    void addDepthLayer(ContourResult depth);

    void showDepthAt(double depth, LatLng point);
    void onLayersReady();
    void showPoints(List<MyPlace> points);
    void onError(String msg);
    void showPolygon(List<LatLng> polygon);
    void showDeepestPoints(List<DepthMapPresenter.DepthMark> deepestPoints);
    void showFirstDepth(double depth, LatLng point);
}
