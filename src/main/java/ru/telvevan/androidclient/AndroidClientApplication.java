/*
 * Holds the objects the whole app shares. On start it sets up crash reporting, stores itself in a
 * static field, creates the portable client with the Android platform and its static information
 * provider, opens the Room database with its 4-to-5 migration, and turns off map telemetry before
 * starting the map library. Other code reaches these objects through the static getInstance and
 * the getters, which return null until onCreate has run.
 */
package ru.telvevan.androidclient;

import android.app.Application;
import android.content.SharedPreferences;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

import ru.telvevan.androidclient.maps.repository.AppDatabase;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.portableclient.PortableClient;
import ru.telvevan.portableclient.StaticInformationProvider;

public final class AndroidClientApplication extends Application {
    private PortableClient portableClient;
    private StaticInformationProvider staticInformationProvider;
    private AppDatabase database;

    /**
     * Set in onCreate and kept static so that code without a Context, such as AndroidPlatform, can
     * reach the application and its resources.
     */
    private static AndroidClientApplication instance;

    private void initCrashlytics(){
        com.crashlytics.android.core.CrashlyticsCore core = new com.crashlytics.android.core.CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics.Builder()
                .core(core)
                .build());
    }

    /**
     * Room runs this when it opens a version 4 database for a version 5 schema. It only adds
     * columns, so existing rows keep their data. The NOT NULL columns carry defaults because
     * SQLite cannot add a NOT NULL column to a table that has rows unless a default fills them.
     */
    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE MyPlace ADD COLUMN iconId INTEGER DEFAULT 0 NOT NULL");
            database.execSQL("ALTER TABLE DepthMap ADD COLUMN parentSessionId TEXT DEFAULT NULL");
            database.execSQL("ALTER TABLE DepthMap ADD COLUMN correctionValue REAL DEFAULT 0 NOT NULL");
            database.execSQL("ALTER TABLE DepthMap ADD COLUMN fileName TEXT DEFAULT NULL");
            database.execSQL("ALTER TABLE DepthMap ADD COLUMN paletteId INTEGER DEFAULT 0 NOT NULL");
            database.execSQL("ALTER TABLE MyPlace ADD COLUMN locationId TEXT DEFAULT ''");
            database.execSQL("ALTER TABLE DepthPoint ADD COLUMN timePosition INTEGER DEFAULT 0 NOT NULL");
        }
    };

    /**
     * Deletes the depth maps saved under the demo map name. Each call starts a new thread, so the
     * repository work never runs on the main thread.
     */
    public static void deleteDemoDepthMaps(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                MapConfig.createRepository().deleteDemoMaps();
            }
        }.start();
    }

    public static AndroidClientApplication getInstance(){
        return instance;
    }

    public AppDatabase getDatabase(){
        return database;
    }

    public PortableClient getPortableClient() {
        return portableClient;
    }

    public StaticInformationProvider getStaticInformationProvider() {
        return staticInformationProvider;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //DEFAULT INITIALIZATION FOR CRASHLYTICS
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        initCrashlytics();
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Must be assigned before the database builder below, which takes instance as its Context.
        instance = this;
        portableClient = new PortableClient(new AndroidPlatform());
        staticInformationProvider = portableClient.createStaticInformationProvider();
        //initialize database
        RoomDatabase.Builder<AppDatabase> dbBuilder = Room.databaseBuilder(instance, AppDatabase.class, "database");
        // Without this migration, Room cannot open a database that is still at version 4.
        dbBuilder.addMigrations(MIGRATION_4_5);
        database = dbBuilder.build();
        //Disable telemetry
        final String mapboxSharedPreferences = "MapboxSharedPreferences";
        SharedPreferences preferences = getSharedPreferences(mapboxSharedPreferences, 0);
        String telemetryState = "mapboxTelemetryState";
        String telemetryValue = "DISABLED";
        // Writes only when the stored value differs, so later starts leave the file alone, and
        // apply saves in the background. The value is in place before Mapbox is initialized on the
        // next line.
        if(!telemetryValue.equals(preferences.getString(telemetryState, null)))
            preferences.edit().putString(telemetryState, telemetryValue).apply();

        com.mapbox.mapboxsdk.Mapbox.getInstance(getApplicationContext(), "<MAPBOX_ACCESS_TOKEN>");
    }
}
