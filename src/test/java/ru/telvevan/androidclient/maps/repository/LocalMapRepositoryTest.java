/*
 * Exercises the app's Room store through the repository MapConfig builds. It covers places found
 * by name, maps saved with their points and read back, cascading deletes, the store's uniqueness
 * and replace rules, and adding a point to an existing map. Every call goes through offMain,
 * because the store refuses the main thread. record is also reused by other test classes to seed
 * maps.
 */
package ru.telvevan.androidclient.maps.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.telvevan.androidclient.maps.MapsTestKit.offMain;

import android.arch.persistence.room.EmptyResultSetException;
import android.database.sqlite.SQLiteConstraintException;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.MapConfig;

/** The app's own database ("database", built by AndroidClientApplication), through MapConfig's repository. */
@RunWith(RobolectricTestRunner.class)
public class LocalMapRepositoryTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own repository
     * object.
     */
    private final MapDao repository = MapConfig.createRepository();

    /** Records a map the way the recording screen does: the map row, then one point per sample. */
    public static DepthMap record(MapDao repository, String name, double... depths) throws Exception {
        // The session id is derived from the name, so "Lake" gives "Lake-session". Two record
        // calls with the same name therefore share a session id, which storeRules relies on. Only
        // the inserts run off the main thread.
        DepthMap map = new DepthMap(name + "-session", name, "2024-05-01-10:00", null, null, 0);
        return offMain(() -> {
            map.setId(repository.insertDepthMap(map));
            // Sample i lies i·1e-4° north of 55° at time i·1000 ms, so the second sample is at
            // 1000 ms.
            for (int i = 0; i < depths.length; i++)
                repository.insertDepthPoint(new DepthPoint(map.getId(), 55 + i * 1e-4, 37, depths[i], i * 1000));
            return map;
        });
    }

    @Test
    public void placeIsSavedAndFoundByName() throws Exception {
        offMain(() -> { repository.insertMyPlace(new MyPlace("p1", "Old pier", 55.5, 37.5));
            repository.insertMyPlace(new MyPlace("p2", "Island", 55.6, 37.6)); return null; });
        // The query "pier" is expected to match inside "Old pier" and not to match "Island".
        List<MyPlace> found = offMain(() -> repository.findMyPlaces("pier").blockingGet());
        assertEquals(1, found.size());
        assertEquals("Old pier", found.get(0).getName());
    }

    @Test
    public void depthMapWithPointsIsSavedAndReadBack() throws Exception {
        DepthMap map = record(repository, "Lake", 2.5, 4.0);
        DepthMap read = offMain(() -> repository.getDepthMap(map.getId()).blockingGet());
        assertEquals("Lake", read.getName());
        assertEquals("Lake-session", read.getSessionId());
        List<DepthPoint> points = offMain(() -> repository.getDepthPoints(map.getId()));
        assertEquals(2, points.size());
        assertEquals(4.0, points.get(1).getDepth(), 0);
        assertEquals(1000, points.get(1).getTimePosition());
    }

    @Test
    public void deletingDepthMapRemovesItsPoints() throws Exception {
        DepthMap map = record(repository, "Lake", 2.5, 4.0);
        DepthMap other = record(repository, "Pond", 1.0);
        // Only the first map is deleted. The other map's point and row must survive.
        offMain(() -> { repository.deleteDepthMap(map); return null; });
        assertTrue(offMain(() -> repository.getDepthPoints(map.getId())).isEmpty());
        assertEquals(1, offMain(() -> repository.getDepthPoints(other.getId())).size());
        assertEquals(1, offMain(() -> repository.getAllDepthMaps().blockingGet()).size());
    }

    /**
     * blockingGet rethrows the Single's error inside the worker, and the executor wraps it. That
     * is why each failure is checked through ExecutionException's cause.
     */
    @Test
    public void storeRules() throws Exception {
        // a missing map fails the Single rather than emitting null
        try { offMain(() -> repository.getDepthMap(42).blockingGet()); fail(); }
        catch (ExecutionException e) { assertTrue(e.getCause() instanceof EmptyResultSetException); }
        // placeId is unique
        offMain(() -> { repository.insertMyPlace(new MyPlace("p1", "Old pier", 55.5, 37.5)); return null; });
        // The second place reuses the placeId "p1" under a different name, and the store rejects
        // it.
        try { offMain(() -> { repository.insertMyPlace(new MyPlace("p1", "Copy", 55.5, 37.5)); return null; }); fail(); }
        catch (ExecutionException e) { assertTrue(e.getCause() instanceof SQLiteConstraintException); }
        // a map saved again under its sessionId replaces the old one and its points
        DepthMap map = record(repository, "Lake", 2.5, 4.0);
        // Both calls use the session id "Lake-session", so the second insert replaces the first
        // map and drops its two points.
        DepthMap again = record(repository, "Lake", 3.0);
        assertEquals(1, offMain(() -> repository.getAllDepthMaps().blockingGet()).size());
        assertTrue(offMain(() -> repository.getDepthPoints(map.getId())).isEmpty());
        assertEquals(1, offMain(() -> repository.getDepthPoints(again.getId())).size());
    }

    @Test
    public void depthPointIsAddedToAMapThatHoldsPoints() throws Exception {
        DepthMap map = record(repository, "Lake", 2.5, 4.0);
        // The point is added by map id with a float depth. It is expected to come back last, after
        // the two recorded points.
        offMain(() -> { repository.addDepthPoint(map.getId(), 55.5, 37.5, 6f); return null; });
        List<DepthPoint> points = offMain(() -> repository.getDepthPoints(map.getId()));
        assertEquals(3, points.size());
        assertEquals(2.5, points.get(0).getDepth(), 0);
        assertEquals(6, points.get(2).getDepth(), 0);
    }
}
