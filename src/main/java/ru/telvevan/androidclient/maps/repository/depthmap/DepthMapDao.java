package ru.telvevan.androidclient.maps.repository.depthmap;

import io.reactivex.Single;

import java.util.List;

import ru.telvevan.androidclient.AndroidClientApplication;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.dto.Converters;
import ru.telvevan.androidclient.maps.repository.dto.Session;

/**
 * DepthMapDao is the access point to the DepthMap table of the application database.
 *
 */
public abstract class DepthMapDao {

    public static String DEFAULT_NAME;

    /**
     * A null name binds SQL NULL, and name = NULL matches no row, so nothing is deleted.
     */
    public abstract void deleteByName(String name);

    public abstract Single<DepthMap> getById(long id);

    public abstract void deleteBySession(String sessionId);

    public abstract Single<List<DepthMap>> getRootMaps();

    /**
     * Удаляет карты, у которых ровно одна точка глубины с координатами (-1, -1)
     */
    public abstract void deleteAll();

    public abstract Single<List<DepthMap>> searchByName(String query);

    public abstract Single<List<DepthMap>> getChildMaps(String sessionId);

    public abstract Long insert(DepthMap info);

    /**
     * Сохраняет карту и её точки глубин, возвращает id карты
     */
    public Long insertFromInfo(Session info) {
        // The map row must be inserted first, because the points need its generated id as their
        // depth map id.
        DepthMap depthMap = new DepthMap(info);
        long mapId = insert(depthMap);

        List<DepthPoint> dbPoints = Converters.toDomainPoints(mapId, info.getPoints());
        // Runs inside the transaction opened by the DepthMapDaoImpl override, so a failure here
        // also rolls back the map row.
        AndroidClientApplication.getInstance().getDatabase().depthPointDao().insertAll(dbPoints);
        return mapId;
    }

    public abstract void updatePaletteId(long mapId, int paletteId);

    public abstract void update(DepthMap info);
}
