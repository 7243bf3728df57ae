/*
 * Serves the MapDao operations for places, depth maps and depth points by passing each call to a
 * Room DAO taken from the application-wide database, and serves the regions list from a Retrofit
 * client built on first use. Methods that return Single or Completable do their database or
 * network work only when subscribed. The void and plain-value methods run at once on the calling
 * thread. The only state kept is the cached API instance; the database is looked up again on every
 * call.
 */
package ru.telvevan.androidclient.maps.repository;

import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.telvevan.androidclient.AndroidClientApplication;
import ru.telvevan.androidclient.maps.repository.api.RegionsApi;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMapDao;
import ru.telvevan.androidclient.maps.repository.dto.Converters;
import ru.telvevan.androidclient.maps.repository.dto.Place;
import ru.telvevan.androidclient.maps.repository.dto.RegionsResponse;
import ru.telvevan.androidclient.maps.repository.dto.Session;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;

/**
 * Репозиторий карт: локальная БД room и сетевой API.
 *
 */
public class LocalMapRepository implements MapDao {

    private static final String TAG = "c";
    /**
     * Null until the first getApi call, then reused for every later regions request.
     */
    private RegionsApi api;

    /**
     * Метод возвращает экземпляр БД room
     *
     * @return AppDatabase - clazz database
     */
    private AppDatabase getDatabase() {
        // Looked up on each call rather than stored, so every method uses whatever database the
        // application instance holds at that moment.
        return AndroidClientApplication.getInstance().getDatabase();
    }

    /**
     * Метод возвращает экземпляр API, созданный через Retrofit
     *
     * @return {@link RegionsApi}
     */
    private RegionsApi getApi() {
        // Built lazily on the first call; later calls return the cached instance.
        if (api == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            // The base URL comes from the regions.base.url system property, with a fixed default
            // when the property is not set.
            builder.baseUrl(System.getProperty("regions.base.url", "http://depth-charts.example"));
            builder.addConverterFactory(GsonConverterFactory.create());
            // The Gson converter turns JSON bodies into the DTO types, and the RxJava2 adapter
            // lets RegionsApi methods return Single.
            builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            api = builder.build().create(RegionsApi.class);
        }
        return api;
    }

    @Override
    public void deleteMyPlace(MyPlace place) {
        getDatabase().myPlaceDao().delete(place);
    }

    @Override
    public void insertMyPlaces(List < Place > places) {
        // Places arrive as network DTOs and are converted to MyPlace rows before the
        // insert-or-replace.
        getDatabase().myPlaceDao().insertOrReplaceAll(Converters.toDomainPlaces(places));
    }

    @Override
    public void insertMyPlace(MyPlace place) {
        getDatabase().myPlaceDao().insert(place);
    }

    @Override
    public void updateMyPlace(MyPlace place) {
        getDatabase().myPlaceDao().update(place);
    }

    @Override
    public Single<List<MyPlace>> getAllMyPlaces() {
        return getDatabase().myPlaceDao().getAll();

    }

    @Override
    public long insertDepthPoint(DepthPoint depthPoint) {
        return getDatabase().depthPointDao().insert(depthPoint);
    }

    @Override
    public List < DepthPoint > getDepthPoints(long depthMapId) {
        Log.d(TAG, "Load depth points from map: " + depthMapId);
        // Runs synchronously and returns the list directly, unlike the Single-based queries.
        return getDatabase().depthPointDao().getByMapId(depthMapId);
    }

    @Override
    public void addDepthPoint(long mapId, double latitude, double longitude, float depth) {
        getDatabase().depthPointDao().insert(new DepthPoint(mapId, latitude, longitude, depth));
    }

    @Override
    public Single<List<MyPlace>> findMyPlaces(String query) {
        return getDatabase().myPlaceDao().searchByName(query);
    }

    @Override
    public Single<RegionsResponse> fetchRegions() {
        return getApi().fetchRegions();
    }

    @Override
    public void deleteDepthMap(DepthMap depthMap) {
        // Deletes by session id rather than row id. The DAO query also matches parentSessionId, so
        // the child maps of this session are removed with it. A null session id matches no row.
        getDatabase().depthMapDao().deleteBySession(depthMap.getSessionId());
    }

    @Override
    public void updateDepthMap(DepthMap map) {
        getDatabase().depthMapDao().update(map);
    }

    @Override
    public Single<List<DepthMap>> findDepthMapsBySession(String query) {
        // Despite the method name, the argument is a parent session id: only maps whose
        // parentSessionId equals it are returned.
        return getDatabase().depthMapDao().getChildMaps(query);
    }

    @Override
    public Single<List<DepthMap>> findDepthMapsByName(String query) {
        return getDatabase().depthMapDao().searchByName(query);
    }

    @Override
    public Completable updatePaletteId(long mapId, int paletteId) {
        // Wrapped in fromAction so the update runs only on subscribe, and runs again on each
        // subscribe.
        return Completable.fromAction(() -> getDatabase().depthMapDao().updatePaletteId(mapId, paletteId));
    }

    @Override
    public long insertMapData(Session session) {
        // Stores the map row and its depth points through one DAO transaction and returns the new
        // map id.
        return getDatabase().depthMapDao().insertFromInfo(session);
    }

    @Override
    public long insertDepthMap(DepthMap map) {
        return getDatabase().depthMapDao().insert(map);
    }

    @Override
    public Single<List<DepthMap>> getAllDepthMaps() {
        // Returns only root maps, those with no parentSessionId, ordered by id.
        return getDatabase().depthMapDao().getRootMaps();
    }

    @Override
    public void clearDepthMaps() {
        // Removes only the maps picked by the depth-point condition of deleteAll, not every row.
        getDatabase().depthMapDao().deleteAll();
    }

    @Override
    public void deleteDemoMaps() {
        // If DEFAULT_NAME is null, the DAO binds NULL, which equals no name, so nothing is
        // deleted.
        getDatabase().depthMapDao().deleteByName(DepthMapDao.DEFAULT_NAME);
    }

    @Override
    public Single<DepthMap> getDepthMap(long mapId) {
        // Emits EmptyResultSetException as an error when no row has this id.
        return getDatabase().depthMapDao().getById(mapId);
    }

}
