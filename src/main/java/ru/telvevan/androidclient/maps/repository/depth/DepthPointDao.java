/*
 * Storage operations for depth points: batch and single insert, lookup by map id, and a per-map
 * update.
 */
package ru.telvevan.androidclient.maps.repository.depth;

import java.util.List;

public interface DepthPointDao {
    void insertAll(List<DepthPoint> list);

    long insert(DepthPoint point);

    List<DepthPoint> getByMapId(long mapId);

    void updateCoordinates(long depthMapId, double lat, double lon, float depth);
}
