package ru.telvevan.androidclient.maps.repository;

import d.b.n;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.db.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.db.depthpoint.DepthPoint;
import ru.telvevan.androidclient.maps.repository.db.myplace.MyPlace;
import ru.telvevan.androidclient.maps.repository.dto.Place;
import ru.telvevan.androidclient.maps.repository.dto.RegionsResponse;
import ru.telvevan.androidclient.maps.repository.dto.Session;

/**
 * Data access for depth maps, depth points and saved places. Reads mostly return n<...>, while
 * writes are plain calls.
 */
public interface MapDao {

    n<List<MyPlace>> getAllMyPlaces();

    n<List<MyPlace>> findMyPlaces(String name);

    /**
     * Returns the list directly rather than through n, so all of its work happens on the calling
     * thread.
     */
    List<DepthPoint> getDepthPoints(long id);

    n<List<DepthMap>> findDepthMapsBySession(String id);

    n<List<DepthMap>> findDepthMapsByName(String name);

    n<DepthMap> getDepthMap(long id);

    n<List<DepthMap>> getAllDepthMaps();

    void clearDepthMaps();

    void clearMyPlaces();

    d.b.b_2 clearPoints(long depthMapId, int sec);

    long insertDepthMap(DepthMap depthMap);

    long insertDepthPoint(DepthPoint centerPoint);

    void insertDepthPoints(List<Place> position);

    void insertMyPlace(MyPlace myPlace);

    void updateMyPlace(MyPlace myPlace);

    void updateDepthMap(DepthMap existedMap);

    void deleteMyPlace(MyPlace myPlace);

    void deleteDepthMap(DepthMap deletedMap);

    long insertMapData(Session session);

    void addDepthPoint(long depthMapId, double latitude, double longitude, float depth);

    n<RegionsResponse> getDepthMapState();


}
