/*
 * Room database implementation for the DepthMap, DepthPoint and MyPlace tables at schema version
 * 5. createOpenHelper builds the open helper. Its delegate creates, drops and checks the tables,
 * and on every open it stores the database, turns on foreign keys and starts the invalidation
 * tracker before user callbacks run. Each DAO accessor lazily creates one implementation, which
 * all callers then share. clearAllTables empties all three tables in one transaction and then
 * compacts the file.
 */
package ru.telvevan.androidclient.maps.repository;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMapDao;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMapDaoImpl;
import ru.telvevan.androidclient.maps.repository.depth.DepthPointDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPointDaoImpl;
import ru.telvevan.androidclient.maps.repository.place.MyPlaceDao;
import ru.telvevan.androidclient.maps.repository.place.MyPlaceDaoImpl;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile, so that the unsynchronized first check in the accessors sees a fully built DAO
   * published by another thread.
   */
  private volatile DepthMapDao _depthMapDao;

  private volatile MyPlaceDao _myPlaceDao;

  private volatile DepthPointDao _depthPointDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers registered with this tracker are told when any of these three tables changes; a
    // table left out of this list would never trigger them.
    return new InvalidationTracker(this, "DepthMap", "DepthPoint", "MyPlace");
  }

  @Override
  public void clearAllTables() {
    // Unless main-thread queries were allowed on the builder, this throws on the main thread,
    // since the deletes and VACUUM below can take long.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Example: on API 21 (LOLLIPOP) and up, foreign key checks are deferred inside the
    // transaction; on API 19, enforcement is switched off around it instead.
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // SQLite ignores changes to foreign_keys inside a transaction, so on older APIs
        // enforcement is turned off before the transaction begins.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // With checks deferred until commit, the tables can be emptied in any order; by commit all
        // three are empty, so no reference is left dangling.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // When enforcement is on, this delete already cascades to DepthPoint rows; the next line
      // empties that table either way.
      _db.execSQL("DELETE FROM `DepthMap`");
      _db.execSQL("DELETE FROM `DepthPoint`");
      _db.execSQL("DELETE FROM `MyPlace`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally, so a failed delete still closes the transaction, and
      // without setTransactionSuccessful the deletes are rolled back.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Enforcement is restored only after the transaction has ended, for the same reason it was
        // switched off before it.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint writes the emptied pages into the main database file; the returned
      // cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open; otherwise it shrinks the file after the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(5) gives schema version 5. The open helper calls createAllTables for a new file and
    // validateMigration after upgrading from an older version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DepthMap` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `name` TEXT, `date` TEXT, `parentSessionId` TEXT, `correctionValue` REAL NOT NULL, `fileName` TEXT, `paletteId` INTEGER NOT NULL)");
        // The unique index allows only one DepthMap row per sessionId; inserting a second row with
        // the same sessionId violates it.
        _db.execSQL("CREATE UNIQUE INDEX `index_DepthMap_sessionId` ON `DepthMap` (`sessionId`)");
        // Deleting a DepthMap removes its DepthPoint rows, but only while foreign keys are on,
        // which onOpen() ensures on every open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DepthPoint` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `depth_map_id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `depth` REAL NOT NULL, `timePosition` INTEGER NOT NULL, FOREIGN KEY(`depth_map_id`) REFERENCES `DepthMap`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MyPlace` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `placeId` TEXT NOT NULL, `name` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `iconId` INTEGER NOT NULL, `locationId` TEXT)");
        // Same rule for MyPlace: each placeId may appear only once.
        _db.execSQL("CREATE UNIQUE INDEX `index_MyPlace_placeId` ON `MyPlace` (`placeId`)");
        // room_master_table keeps a single row, id 42, carrying the schema identity hash checked
        // on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This string is the same as the first hash passed to RoomOpenHelper below, so the two
        // must change together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"bd3f6ee739eb67ce9e2d41aa58279270\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table stays and is rewritten by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `DepthMap`");
        _db.execSQL("DROP TABLE IF EXISTS `DepthPoint`");
        _db.execSQL("DROP TABLE IF EXISTS `MyPlace`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callback was added on the database builder, hence the check
        // before the loop.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored, and foreign keys are switched on, before
        // internalInitInvalidationTracker and the callbacks run, so they see enforcement.
        AppDatabase_Impl.this.mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // For each table, the expected shape is built and compared with what TableInfo.read finds
        // in the file; the first mismatch stops the open with an IllegalStateException listing
        // both.
        final HashMap<String, TableInfo.Column> _columnsDepthMap = new HashMap<String, TableInfo.Column>(8);
        // The boolean is NOT NULL, and the last argument is the column's position in the primary
        // key: 1 for id, 0 for every column outside it.
        _columnsDepthMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDepthMap.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0));
        _columnsDepthMap.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsDepthMap.put("date", new TableInfo.Column("date", "TEXT", false, 0));
        _columnsDepthMap.put("parentSessionId", new TableInfo.Column("parentSessionId", "TEXT", false, 0));
        _columnsDepthMap.put("correctionValue", new TableInfo.Column("correctionValue", "REAL", true, 0));
        _columnsDepthMap.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0));
        _columnsDepthMap.put("paletteId", new TableInfo.Column("paletteId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDepthMap = new HashSet<TableInfo.ForeignKey>(0);
        // DepthMap has no foreign keys and one unique index on sessionId, matching
        // createAllTables.
        final HashSet<TableInfo.Index> _indicesDepthMap = new HashSet<TableInfo.Index>(1);
        _indicesDepthMap.add(new TableInfo.Index("index_DepthMap_sessionId", true, Arrays.asList("sessionId")));
        final TableInfo _infoDepthMap = new TableInfo("DepthMap", _columnsDepthMap, _foreignKeysDepthMap, _indicesDepthMap);
        final TableInfo _existingDepthMap = TableInfo.read(_db, "DepthMap");
        if (! _infoDepthMap.equals(_existingDepthMap)) {
          throw new IllegalStateException("Migration didn't properly handle DepthMap(ru.telvevan.androidclient.maps.repository.depthmap.DepthMap).\n"
                  + " Expected:\n" + _infoDepthMap + "\n"
                  + " Found:\n" + _existingDepthMap);
        }
        final HashMap<String, TableInfo.Column> _columnsDepthPoint = new HashMap<String, TableInfo.Column>(6);
        _columnsDepthPoint.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDepthPoint.put("depth_map_id", new TableInfo.Column("depth_map_id", "INTEGER", true, 0));
        _columnsDepthPoint.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsDepthPoint.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsDepthPoint.put("depth", new TableInfo.Column("depth", "REAL", true, 0));
        _columnsDepthPoint.put("timePosition", new TableInfo.Column("timePosition", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDepthPoint = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, ON DELETE action, ON UPDATE action, then local and
        // referenced columns, mirroring the CASCADE and NO ACTION clauses in createAllTables.
        _foreignKeysDepthPoint.add(new TableInfo.ForeignKey("DepthMap", "CASCADE", "NO ACTION",Arrays.asList("depth_map_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesDepthPoint = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDepthPoint = new TableInfo("DepthPoint", _columnsDepthPoint, _foreignKeysDepthPoint, _indicesDepthPoint);
        final TableInfo _existingDepthPoint = TableInfo.read(_db, "DepthPoint");
        if (! _infoDepthPoint.equals(_existingDepthPoint)) {
          throw new IllegalStateException("Migration didn't properly handle DepthPoint(ru.telvevan.androidclient.maps.repository.depth.DepthPoint).\n"
                  + " Expected:\n" + _infoDepthPoint + "\n"
                  + " Found:\n" + _existingDepthPoint);
        }
        final HashMap<String, TableInfo.Column> _columnsMyPlace = new HashMap<String, TableInfo.Column>(7);
        _columnsMyPlace.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMyPlace.put("placeId", new TableInfo.Column("placeId", "TEXT", true, 0));
        _columnsMyPlace.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsMyPlace.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsMyPlace.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsMyPlace.put("iconId", new TableInfo.Column("iconId", "INTEGER", true, 0));
        _columnsMyPlace.put("locationId", new TableInfo.Column("locationId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMyPlace = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMyPlace = new HashSet<TableInfo.Index>(1);
        _indicesMyPlace.add(new TableInfo.Index("index_MyPlace_placeId", true, Arrays.asList("placeId")));
        final TableInfo _infoMyPlace = new TableInfo("MyPlace", _columnsMyPlace, _foreignKeysMyPlace, _indicesMyPlace);
        final TableInfo _existingMyPlace = TableInfo.read(_db, "MyPlace");
        if (! _infoMyPlace.equals(_existingMyPlace)) {
          throw new IllegalStateException("Migration didn't properly handle MyPlace(ru.telvevan.androidclient.maps.repository.place.MyPlace).\n"
                  + " Expected:\n" + _infoMyPlace + "\n"
                  + " Found:\n" + _existingMyPlace);
        }
      }
    }, "bd3f6ee739eb67ce9e2d41aa58279270", "7bed39a7baed6fb3a9494d0715e987a3");
    // The helper takes the database name from the configuration and the callback above, and the
    // factory from the configuration builds it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public DepthMapDao depthMapDao() {
    // Double-checked locking: the fast path returns the cached DAO without locking, and the
    // synchronized block checks again so that two racing threads still create only one
    // DepthMapDaoImpl.
    if (_depthMapDao != null) {
      return _depthMapDao;
    } else {
      synchronized(this) {
        if(_depthMapDao == null) {
          _depthMapDao = new DepthMapDaoImpl(this);
        }
        return _depthMapDao;
      }
    }
  }

  @Override
  public DepthPointDao depthPointDao() {
    // Same lazy, locked creation as depthMapDao, for _depthPointDao.
    if (_depthPointDao != null) {
      return _depthPointDao;
    } else {
      synchronized(this) {
        if(_depthPointDao == null) {
          _depthPointDao = new DepthPointDaoImpl(this);
        }
        return _depthPointDao;
      }
    }
  }

  @Override
  public MyPlaceDao myPlaceDao() {
    // Same pattern for MyPlaceDaoImpl; all three accessors lock on this database object, so they
    // never create DAOs concurrently.
    if (_myPlaceDao != null) {
      return _myPlaceDao;
    } else {
      synchronized(this) {
        if(_myPlaceDao == null) {
          _myPlaceDao = new MyPlaceDaoImpl(this);
        }
        return _myPlaceDao;
      }
    }
  }
}
