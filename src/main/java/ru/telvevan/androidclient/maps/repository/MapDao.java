package ru.telvevan.androidclient.maps.repository;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.repository.dto.Place;
import ru.telvevan.androidclient.maps.repository.dto.RegionsResponse;
import ru.telvevan.androidclient.maps.repository.dto.Session;

/**
 * Data access for depth maps, depth points and saved places. Reads mostly return Single<...>, while
 * writes are plain calls.
 */
public interface MapDao {

    Single<List<MyPlace>> getAllMyPlaces();

    Single<List<MyPlace>> findMyPlaces(String name);

    /**
     * Returns the list directly rather than through Single, so all of its work happens on the calling
     * thread.
     */
    List<DepthPoint> getDepthPoints(long id);

    Single<List<DepthMap>> findDepthMapsBySession(String id);

    Single<List<DepthMap>> findDepthMapsByName(String name);

    Single<DepthMap> getDepthMap(long id);

    Single<List<DepthMap>> getAllDepthMaps();

    void clearDepthMaps();

    void deleteDemoMaps();

    Completable updatePaletteId(long depthMapId, int paletteId);

    long insertDepthMap(DepthMap depthMap);

    long insertDepthPoint(DepthPoint centerPoint);

    void insertMyPlaces(List<Place> places);

    void insertMyPlace(MyPlace myPlace);

    void updateMyPlace(MyPlace myPlace);

    void updateDepthMap(DepthMap existedMap);

    void deleteMyPlace(MyPlace myPlace);

    void deleteDepthMap(DepthMap deletedMap);

    long insertMapData(Session session);

    void addDepthPoint(long depthMapId, double latitude, double longitude, float depth);

    Single<RegionsResponse> fetchRegions();


}
