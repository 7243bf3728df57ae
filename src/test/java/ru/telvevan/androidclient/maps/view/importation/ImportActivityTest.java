/*
 * Robolectric tests for ImportActivity, reached as the system would reach it through a VIEW intent
 * on a .tar archive or a .plc places file. Setup stores a saved device preference and grants
 * storage access. open() checks that the manifest routes the intent to ImportActivity, runs it and
 * returns the next screen it starts. An archive restores the map, its layer, its points and its
 * record, then opens DepthMapActivity, while a places file fills My places. Without a saved device
 * nothing is imported, a warning toast is shown and SplashActivity opens.
 */
package ru.telvevan.androidclient.maps.view.importation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvevan.androidclient.maps.DepthMapFixture.*;
import static ru.telvevan.androidclient.maps.MapsTestKit.offMain;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.telvevan.androidclient.maps.MapsTestKit;
import ru.telvevan.androidclient.SplashActivity;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.dto.Converters;
import ru.telvevan.androidclient.maps.repository.dto.Session;
import ru.telvevan.androidclient.maps.util.FileUtils;
import ru.telvevan.androidclient.maps.util.MapArchive;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.view.depthmap.DepthMapActivity;
import ru.telvevan.androidclient.maps.view.myplace.MyPlacesActivity;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void device() throws Exception {
        MapsTestKit.externalStorage();
        dir = Environment.getExternalStoragePublicDirectory("BNSCAP");
        // A saved device must be present or the import is refused, as the last test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("saved_device", "wifi:aa:bb:cc:dd:ee:ff!mayak-1a2b").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the file as the system does for a VIEW intent that the manifest's filters take. */
    private Intent open(Intent view) throws InterruptedException {
        // Resolving through the package manager proves the manifest's intent filters take this
        // file, not only that the activity can be built.
        assertEquals(ImportActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, view).setup().get();
        // The test polls until the activity has started its next screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void archiveImportsMapWithPointsAndRecordAndShowsIt() throws Exception {
        // store() returns the fixture map, which has one layer under session s1.
        DepthMap map = store();
        // the archive My maps exports, then the map and its record are gone
        offMain(() -> {
            MapDao repository = MapConfig.createRepository();
            List<Session> sessions = new ArrayList<>();
            List<DepthMap> maps = repository.findDepthMapsBySession("s1").blockingGet();
            // The main map goes first, followed by its layers, each wrapped as a Session with its
            // points converted from the repository.
            maps.add(0, map);
            for (DepthMap m : maps) {
                Session s = new Session(m);
                s.setPoints(Converters.toPoints(repository.getDepthPoints(m.getId())));
                sessions.add(s);
            }
            // Builds the archive that the import will open, then deletes the map row so the import
            // has to restore it.
            MapArchive.createArchive(app, FileUtils.collectExportFiles(app, sessions), "Lake-2024");
            repository.deleteDepthMap(map);
            return null;
        });
        // The record is removed as well, so its reappearance proves the archive carries it; delete
        // returns false if the file was not there.
        assertTrue(new File(dir, "rec1.bnscap").delete());

        Intent next = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "Lake-2024.tar")), "application/x-tar"));
        assertEquals(DepthMapActivity.class.getName(), next.getComponent().getClassName());
        // The next screen is told that the map comes from an import.
        assertTrue(next.getBooleanExtra("is_import", false));
        DepthMap imported = next.getParcelableExtra("depth_map");
        assertEquals("Lake", imported.getName());
        // All 49 points are back under the imported map's new id, and the layer is restored as
        // Layer.
        assertEquals(49, (int) offMain(() -> MapConfig.createRepository().getDepthPoints(imported.getId()).size()));
        assertEquals("Layer", offMain(() -> MapConfig.createRepository().findDepthMapsBySession("s1").blockingGet().get(0).getName()));
        assertTrue(new File(dir, "rec1.bnscap").exists());

        // The imported map must draw: once the user-location marker shows, polygons exist and a
        // session is loaded.
        DepthMapActivity shown = Robolectric.buildActivity(DepthMapActivity.class, next).setup().get();
        waitFor(() -> titled(mapOf(shown), "User location") != null);
        assertFalse(mapOf(shown).getPolygons().isEmpty());
        assertNotNull(shown.getSession());
    }

    @Test
    public void placesFileImportsIntoMyPlaces() throws Exception {
        File plc = new File(Environment.getExternalStoragePublicDirectory("Download"), "places.plc");
        plc.getParentFile().mkdirs();
        // One place with coordinates, written to the public Download directory rather than the
        // records directory.
        Files.write(plc.toPath(), "{\"places\":[{\"placeId\":\"p9\",\"name\":\"Buoy\",\"latitude\":55.1,\"longitude\":37.1}]}"
                .getBytes(StandardCharsets.UTF_8));
        Intent next = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(plc)));
        assertEquals(MyPlacesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_import", false));
        // Latitude is compared with delta 0, so the value must survive parsing exactly.
        assertEquals(55.1, offMain(() -> MapConfig.createRepository().findMyPlaces("Buoy").blockingGet().get(0).getLatitude()), 0);
    }

    @Test
    public void withoutSavedDeviceNothingIsImported() throws Exception {
        // Clearing the preferences removes the saved device that setup stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        File plc = new File(dir, "places.plc");
        dir.mkdirs();
        Files.write(plc.toPath(), "{\"places\":[{\"placeId\":\"p9\",\"name\":\"Buoy\"}]}".getBytes(StandardCharsets.UTF_8));
        assertEquals(SplashActivity.class.getName(), open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(plc))).getComponent().getClassName());
        // The refusal shows the no-beacon warning, and My places stays empty.
        assertEquals(app.getString(R.string.import_warning_no_beacon), ShadowToast.getTextOfLatestToast());
        assertTrue(offMain(() -> MapConfig.createRepository().getAllMyPlaces().blockingGet()).isEmpty());
    }
}
