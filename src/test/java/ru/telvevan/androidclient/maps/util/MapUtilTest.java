/*
 * Covers two utilities. A map with points and a correction value is exported to an archive as the
 * history screen does and imported back as the import screen does. Another map whose points
 * already carry the archive's point ids must come through unchanged. Route interpolation is
 * checked to turn sparse timed soundings into evenly spaced, time-ordered points that end on the
 * last input.
 */
package ru.telvevan.androidclient.maps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.telvevan.androidclient.maps.MapsTestKit.offMain;
import static ru.telvevan.androidclient.maps.repository.LocalMapRepositoryTest.record;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.telvevan.androidclient.maps.MapsTestKit;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.dto.Converters;
import ru.telvevan.androidclient.maps.repository.dto.Session;
import ru.telvevan.androidclient.maps.repository.dto.SessionPoint;

@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {

    @Test
    public void depthMapIsExportedAndImportedBackWithoutTouchingOtherMaps() throws Exception {
        // Public directories are placed under the FileProvider's root, so the archive can be
        // written and served.
        MapsTestKit.externalStorage();
        Context context = RuntimeEnvironment.getApplication();
        MapDao repository = MapConfig.createRepository();
        DepthMap lake = record(repository, "Lake", 2.5, 4.0);
        // The correction value is saved before export, so the import can be checked to carry it
        // over.
        lake.setCorrectionValue(1.5f);
        offMain(() -> { repository.updateDepthMap(lake); return null; });
        // export as the history screen does
        Session session = new Session(lake);
        // The map's stored points are converted into the session's point form. Their ids go into
        // the archive.
        session.setPoints(Converters.toPoints(offMain(() -> repository.getDepthPoints(lake.getId()))));
        // collectExportFiles gathers the session files, and createArchive packs them under the
        // given name, returning the archive's Uri.
        Uri archive = MapArchive.createArchive(context, FileUtils.collectExportFiles(context,
                Collections.singletonList(session)), "Lake-2024-05-01-10:00");

        // the archive is opened on a device whose map "Pond" holds points with the ids the archive carries
        DepthMap pond = record(repository, "Pond");
        // The original map is deleted, so the import cannot resolve to an existing row. The pond
        // gets points with the same ids, and its count checked at the end shows the import did not
        // overwrite them.
        offMain(() -> { repository.deleteDepthMap(lake);
            for (SessionPoint p : session.getPoints()) {
                // This constructor takes no time position.
                DepthPoint point = new DepthPoint(pond.getId(), 56, 38, 1.0);
                point.setId(p.getId());
                repository.insertDepthPoint(point);
            }
            return null; });

        // import as the import screen does
        assertTrue(MapArchive.isTarArchive(context, archive));
        // Extraction puts the files under BNSCAP/map_data. Lake.pts is read back from there as a
        // JSON Session.
        MapArchive.extractArchive(context, archive);
        File dataDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
        Session imported = new Gson().fromJson(FileUtils.openUriReader(context,
                Uri.fromFile(new File(dataDir, "Lake.pts"))), Session.class);
        // insertMapData stores the map and its points and returns the new map's id.
        long id = offMain(() -> repository.insertMapData(imported));
        // The extracted files are removed only after the insert has read them.
        MapArchive.clearMapData();

        DepthMap map = offMain(() -> repository.getDepthMap(id).blockingGet());
        assertEquals("Lake", map.getName());
        assertEquals(1.5f, map.getCorrectionValue(), 0);
        List<DepthPoint> points = offMain(() -> repository.getDepthPoints(id));
        assertEquals(2, points.size());
        assertEquals(4.0, points.get(1).getDepth(), 0);
        assertEquals(2, offMain(() -> repository.getDepthPoints(pond.getId())).size());
    }

    @Test
    public void routeIsInterpolatedIntoTimedPoints() {
        // 3 m of latitude, using 111195 m per degree.
        double step = 3 / 111195.0; // 3 m north
        // The first segment covers 3 m in 3000 ms, and the second covers 0.3 m in 300 ms, all for
        // map 7.
        List<DepthPoint> route = Arrays.asList(new DepthPoint(7, 55, 37, 2, 0),
                new DepthPoint(7, 55 + step, 37, 3, 3000), new DepthPoint(7, 55 + step * 1.1, 37, 3, 3300));
        List<DepthPoint> points = RouteInterpolator.interpolateRoute(route);
        DepthPoint last = points.get(points.size() - 1);
        // The interpolated route ends exactly on the last input point, with a 5 ms tolerance on
        // its time.
        assertEquals(55 + step * 1.1, last.getLatitude(), 1e-9);
        assertEquals(3300, last.getTimePosition(), 5);
        // Times never decrease, and neighbouring points are at most 0.51 m apart.
        for (int i = 1; i < points.size(); i++) {
            assertTrue(points.get(i).getTimePosition() >= points.get(i - 1).getTimePosition());
            assertTrue(points.get(i).distanceTo(points.get(i - 1)) <= 0.51);
        }
        // 6 steps of 0.5 m and 500 ms along the first segment
        assertEquals(500, points.get(1).getTimePosition());
        // 3 m / 0.5 m gives 6 steps, and 3000 ms / 6 gives 500 ms per step. The interpolated
        // points keep the input map id 7.
        assertEquals(7, points.get(1).getMapId());
    }
}
