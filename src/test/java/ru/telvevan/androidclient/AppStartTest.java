/*
 * Robolectric tests of application start-up. They check that the application brings up its
 * portable client and dead-zone data with a database at version 5, and that a version 4 database
 * file already on disk is upgraded, with every column the old rows lacked filled in. The splash
 * screen must route to LandingActivity or MainMenuActivity, and only whether a "saved_device"
 * preference exists decides which. A last test checks that re-arming a HandlerTimer replaces its
 * pending shot instead of adding another, using the clock of the paused main looper.
 */
package ru.telvevan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.reactivex.schedulers.Schedulers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.praktik.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWithNativeEngineAndDatabaseVersion5() {
        AndroidClientApplication app = (AndroidClientApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getPortableClient());
        assertNotNull(app.getStaticInformationProvider().getSupportedDeadZones());
        // Asking for the writable database runs any creation or migration, so a version of 5 here
        // means a fresh install also ends at version 5.
        assertEquals(5, app.getDatabase().getOpenHelper().getWritableDatabase().getVersion());
    }

    @Test
    public void migration4To5UpgradesAnOldDatabase() {
        // The old schema is built at the path the application resolves for the name "database", so
        // the later MapConfig.createRepository call finds this file and migrates it.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("database");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // These statements build the version 4 layout by hand, without any of the columns that the
        // later asserts expect the migration to add.
        db.execSQL("CREATE TABLE `DepthMap` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `name` TEXT, `date` TEXT)");
        db.execSQL("CREATE UNIQUE INDEX `index_DepthMap_sessionId` ON `DepthMap` (`sessionId`)");
        db.execSQL("CREATE TABLE `DepthPoint` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `depth_map_id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `depth` REAL NOT NULL, FOREIGN KEY(`depth_map_id`) REFERENCES `DepthMap`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE `MyPlace` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `placeId` TEXT NOT NULL, `name` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX `index_MyPlace_placeId` ON `MyPlace` (`placeId`)");
        // One row goes into each table; the point's depth_map_id of 1 is the id that AUTOINCREMENT
        // gives the first DepthMap row.
        db.execSQL("INSERT INTO DepthMap (sessionId, name, date) VALUES ('s1', 'Lake', '2019-06-01')");
        db.execSQL("INSERT INTO DepthPoint (depth_map_id, latitude, longitude, depth) VALUES (1, 55.1, 37.2, 4.5)");
        db.execSQL("INSERT INTO MyPlace (placeId, name, latitude, longitude) VALUES ('p1', 'Pier', 55.0, 37.0)");
        // Setting user version 4 and closing the file before the repository opens it makes that
        // open see an older version and run the 4 to 5 migration.
        db.setVersion(4);
        db.close();

        MapDao repository = MapConfig.createRepository();
        // The queries run on an RxJava io thread while this thread blocks, and each list holds
        // only the single row inserted above.
        MyPlace place = repository.getAllMyPlaces().subscribeOn(Schedulers.io()).blockingGet().get(0);
        assertEquals("Pier", place.getName());
        // This check and the later ones on location id, parent session, file name, correction,
        // palette and time position all read columns the old rows did not have, so they test the
        // defaults the migration writes.
        assertEquals(R.drawable.ic_location_blue, place.getIconId());
        assertEquals("", place.getLocationId());
        DepthMap map = repository.getAllDepthMaps().subscribeOn(Schedulers.io()).blockingGet().get(0);
        assertEquals("Lake", map.getName());
        assertNull(map.getParentSessionId());
        assertNull(map.getFileName());
        assertEquals(0f, map.getCorrectionValue(), 0f);
        assertEquals(0, map.getPaletteId());
        DepthPoint point = io.reactivex.Single.fromCallable(() -> repository.getDepthPoints(map.getId()))
                .subscribeOn(Schedulers.io()).blockingGet().get(0);
        assertEquals(4.5, point.getDepth(), 1e-9);
        assertEquals(0, point.getTimePosition());
    }

    @Test
    public void splashRoutesToLandingWithoutSavedDevice() {
        // With no saved_device written, setupActivity runs the splash through create, start and
        // resume, and the next started activity shows where it routed.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashRoutesToMainMenuWithSavedDevice() {
        // commit writes synchronously, so the splash created next already sees the saved device.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("saved_device", "wifi:aa:bb:cc:dd:ee:ff!mayak-1a2b").commit();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rearmedTimerKeepsOneShot() {
        int[] fired = {0};
        HandlerTimer timer = new HandlerTimer(() -> fired[0]++);
        // Arming twice with the same period must leave a single pending shot: after 100 ms of
        // looper time the count is 1, not 2.
        timer.armPeriodic(100);
        timer.armPeriodic(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, fired[0]);
        timer.armSingleShot(50); // replaces the next periodic shot
        // After 200 more ms the count is 2, not higher, so the 50 ms single shot fired once and
        // nothing ran after it within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, fired[0]);
        timer.close();
    }
}
