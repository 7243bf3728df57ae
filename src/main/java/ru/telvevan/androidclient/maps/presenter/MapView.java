/*
 * Callbacks through which MapPresenter delivers main-thread results: saved or updated records,
 * contour tiles, depth lookups, load completion or stop, demo route playback and error messages.
 */
package ru.telvevan.androidclient.maps.presenter;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;

public interface MapView {
    void onSessionSaved(long id);

    void onRecordUpdated(MyPlace place);

    void onDepthChunk(ContourResult contourResult);

    void onDepthAt(double value, LatLng latLng);

    void onLoadComplete();
    void onLoadStopped();

    void onPlaybackComplete();

    void onRecordInserted(DepthPoint point);

    void onError(String message);

    void onFirstLocation(Location location);
    void onLocationUpdated(Location location);
}
