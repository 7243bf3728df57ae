package ru.telvevan.androidclient;

import android.app.Application;
import android.content.SharedPreferences;

import b.a.b.b.l.a;

import ru.telvevan.androidclient.maps.repository.AppDatabase;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.portableclient.PortableClient;
import ru.telvevan.portableclient.StaticInformationProvider;

public final class AndroidClientApplication extends Application {
    private PortableClient portableClient;
    private StaticInformationProvider staticInformationProvider;
    private AppDatabase database;

    /**
     * Set only in onCreate; getInstance returns null before that runs.
     */
    private static AndroidClientApplication instance;

    private void initCrashlytics(){
        com.crashlytics.android.e.l core = new com.crashlytics.android.e.l.d_2()
                .b(false)
                .a();
        d.a.a.a.c_2.y(this, new com.crashlytics.android.a.a_2()
                .b(core)
                .a());
    }

    /**
     * Upgrades schema 4 to 5. Columns added as NOT NULL carry a DEFAULT so SQLite can fill them
     * for rows that already exist.
     */
    private static final a MIGRATION_4_5 = new a(4, 5) {
        @Override
        public void a(b.a.b.a.b_2 database) {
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
     * Each call starts a new thread, so the repository work never runs on the main thread.
     */
    public static void startBackgroundTask(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                MapConfig.createRepository().execute();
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
        d.a.a.a.c_2.y(this, new com.crashlytics.android.a());
        initCrashlytics();
        android.support.v7.app.e_2.v(true);

        // Must be assigned before the platform and database are built: the database builder
        // receives this instance, and AndroidPlatform methods reach the context through
        // getInstance.
        instance = this;
        portableClient = new PortableClient(new AndroidPlatform());
        staticInformationProvider = portableClient.createStaticInformationProvider();
        //initialize database
        b.a.b.b.g_2.a dbBuilder = b.a.b.b.f_2.a(instance, AppDatabase.class, "database");
        // The migration has to be registered before the database is built, or opening a version-4
        // database has no upgrade path.
        dbBuilder.a(MIGRATION_4_5);
        database = (AppDatabase) dbBuilder.b();
        //Disable telemetry
        final String mapboxSharedPreferences = "MapboxSharedPreferences";
        SharedPreferences preferences = getSharedPreferences(mapboxSharedPreferences, 0);
        String telemetryState = "mapboxTelemetryState";
        String telemetryValue = "DISABLED";
        // Writes only when the stored value differs, so a launch where it is already disabled does
        // no write.
        if(!telemetryValue.equals(preferences.getString(telemetryState, null)))
            preferences.edit().putString(telemetryState, telemetryValue).apply();

        c.a.b.d_2.c(getApplicationContext(), "<MAPBOX_ACCESS_TOKEN>");
    }
}
