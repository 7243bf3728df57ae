package ru.telvevan.androidclient.maps.repository;

import b.a.b.b.e_2;
import b.a.b.b.i_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMapDao;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMapDaoImpl;
import ru.telvevan.androidclient.maps.repository.depth.DepthPointDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPointDaoImpl;
import ru.telvevan.androidclient.maps.repository.place.MyPlaceDao;
import ru.telvevan.androidclient.maps.repository.place.MyPlaceDaoImpl;

/**
 * Creates the DepthMap, DepthPoint and MyPlace schema, checks an opened file against it, and hands
 * out the DAOs lazily.
 */
public class AppDatabase_Impl extends AppDatabase {
  private volatile DepthMapDao _depthMapDao;

  private volatile MyPlaceDao _myPlaceDao;

  private volatile DepthPointDao _depthPointDao;

  @Override
  protected e_2 d() {
    // Must list the same three tables that are created below.
    return new e_2(this, "DepthMap", "DepthPoint", "MyPlace");
  }

  @Override
  protected b.a.b.a.c_2 e(b.a.b.b.a configuration) {
    final i_2 _openCallback = new i_2(configuration, new i_2.a(5) {
      @Override
      public void a(b.a.b.a.b_2 _db) {
        // IF NOT EXISTS lets this run over a file that already has the table. The unique indexes
        // below have no such clause and fail if they already exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DepthMap` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `name` TEXT, `date` TEXT, `parentSessionId` TEXT, `correctionValue` REAL NOT NULL, `fileName` TEXT, `paletteId` INTEGER NOT NULL)");
        // sessionId is unique, so a second map with the same sessionId is rejected by the
        // database.
        _db.execSQL("CREATE UNIQUE INDEX `index_DepthMap_sessionId` ON `DepthMap` (`sessionId`)");
        // Deleting a DepthMap removes its DepthPoint rows, but only while foreign keys are on,
        // which d() ensures on every open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DepthPoint` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `depth_map_id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `depth` REAL NOT NULL, `timePosition` INTEGER NOT NULL, FOREIGN KEY(`depth_map_id`) REFERENCES `DepthMap`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MyPlace` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `placeId` TEXT NOT NULL, `name` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `iconId` INTEGER NOT NULL, `locationId` TEXT)");
        // placeId is unique across MyPlace rows.
        _db.execSQL("CREATE UNIQUE INDEX `index_MyPlace_placeId` ON `MyPlace` (`placeId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This string is the same as the first hash passed to i_2 below, so the two must change
        // together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"bd3f6ee739eb67ce9e2d41aa58279270\")");
      }

      @Override
      public void b(b.a.b.a.b_2 _db) {
        // Drops the three tables but leaves room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `DepthMap`");
        _db.execSQL("DROP TABLE IF EXISTS `DepthPoint`");
        _db.execSQL("DROP TABLE IF EXISTS `MyPlace`");
      }

      @Override
      protected void c(b.a.b.a.b_2 _db) {
        if (AppDatabase_Impl.this.f != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.f.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.f.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(b.a.b.a.b_2 _db) {
        // The database is stored, and foreign keys are switched on, before k and the callbacks
        // run, so they see enforcement.
        AppDatabase_Impl.this.a_4 = _db;
        // SQLite leaves foreign keys off per connection by default. Without this line the cascade
        // from DepthMap to DepthPoint does not happen.
        _db.execSQL("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.k(_db);
        if (AppDatabase_Impl.this.f != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.f.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.f.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void e(b.a.b.a.b_2 _db) {
        // Expected shape of each table, compared with what the file actually has. Any difference
        // in columns, keys or indexes stops the open with IllegalStateException.
        final HashMap<String, b.a.b.b.m.a.a_2> _columnsDepthMap = new HashMap<String, b.a.b.b.m.a.a_2>(8);
        _columnsDepthMap.put("id", new b.a.b.b.m.a.a_2("id", "INTEGER", true, 1));
        _columnsDepthMap.put("sessionId", new b.a.b.b.m.a.a_2("sessionId", "TEXT", true, 0));
        _columnsDepthMap.put("name", new b.a.b.b.m.a.a_2("name", "TEXT", false, 0));
        _columnsDepthMap.put("date", new b.a.b.b.m.a.a_2("date", "TEXT", false, 0));
        _columnsDepthMap.put("parentSessionId", new b.a.b.b.m.a.a_2("parentSessionId", "TEXT", false, 0));
        _columnsDepthMap.put("correctionValue", new b.a.b.b.m.a.a_2("correctionValue", "REAL", true, 0));
        _columnsDepthMap.put("fileName", new b.a.b.b.m.a.a_2("fileName", "TEXT", false, 0));
        _columnsDepthMap.put("paletteId", new b.a.b.b.m.a.a_2("paletteId", "INTEGER", true, 0));
        // DepthMap has no foreign keys of its own; DepthPoint refers to it.
        final HashSet<b.a.b.b.m.a.b_2> _foreignKeysDepthMap = new HashSet<b.a.b.b.m.a.b_2>(0);
        final HashSet<b.a.b.b.m.a.d_2> _indicesDepthMap = new HashSet<b.a.b.b.m.a.d_2>(1);
        _indicesDepthMap.add(new b.a.b.b.m.a.d_2("index_DepthMap_sessionId", true, Arrays.asList("sessionId")));
        final b.a.b.b.m.a _infoDepthMap = new b.a.b.b.m.a("DepthMap", _columnsDepthMap, _foreignKeysDepthMap, _indicesDepthMap);
        final b.a.b.b.m.a _existingDepthMap = b.a.b.b.m.a.a(_db, "DepthMap");
        if (! _infoDepthMap.equals(_existingDepthMap)) {
          throw new IllegalStateException("Migration didn't properly handle DepthMap(ru.telvevan.androidclient.maps.repository.db.depthmap.DepthMap).\n"
                  + " Expected:\n" + _infoDepthMap + "\n"
                  + " Found:\n" + _existingDepthMap);
        }
        final HashMap<String, b.a.b.b.m.a.a_2> _columnsDepthPoint = new HashMap<String, b.a.b.b.m.a.a_2>(6);
        _columnsDepthPoint.put("id", new b.a.b.b.m.a.a_2("id", "INTEGER", true, 1));
        _columnsDepthPoint.put("depth_map_id", new b.a.b.b.m.a.a_2("depth_map_id", "INTEGER", true, 0));
        _columnsDepthPoint.put("latitude", new b.a.b.b.m.a.a_2("latitude", "REAL", true, 0));
        _columnsDepthPoint.put("longitude", new b.a.b.b.m.a.a_2("longitude", "REAL", true, 0));
        _columnsDepthPoint.put("depth", new b.a.b.b.m.a.a_2("depth", "REAL", true, 0));
        _columnsDepthPoint.put("timePosition", new b.a.b.b.m.a.a_2("timePosition", "INTEGER", true, 0));
        final HashSet<b.a.b.b.m.a.b_2> _foreignKeysDepthPoint = new HashSet<b.a.b.b.m.a.b_2>(1);
        // Matches the CREATE statement: depth_map_id refers to DepthMap.id, with CASCADE on delete
        // and NO ACTION on update.
        _foreignKeysDepthPoint.add(new b.a.b.b.m.a.b_2("DepthMap", "CASCADE", "NO ACTION",Arrays.asList("depth_map_id"), Arrays.asList("id")));
        final HashSet<b.a.b.b.m.a.d_2> _indicesDepthPoint = new HashSet<b.a.b.b.m.a.d_2>(0);
        final b.a.b.b.m.a _infoDepthPoint = new b.a.b.b.m.a("DepthPoint", _columnsDepthPoint, _foreignKeysDepthPoint, _indicesDepthPoint);
        final b.a.b.b.m.a _existingDepthPoint = b.a.b.b.m.a.a(_db, "DepthPoint");
        if (! _infoDepthPoint.equals(_existingDepthPoint)) {
          throw new IllegalStateException("Migration didn't properly handle DepthPoint(ru.telvevan.androidclient.maps.repository.db.depthpoint.DepthPoint).\n"
                  + " Expected:\n" + _infoDepthPoint + "\n"
                  + " Found:\n" + _existingDepthPoint);
        }
        final HashMap<String, b.a.b.b.m.a.a_2> _columnsMyPlace = new HashMap<String, b.a.b.b.m.a.a_2>(7);
        _columnsMyPlace.put("id", new b.a.b.b.m.a.a_2("id", "INTEGER", true, 1));
        _columnsMyPlace.put("placeId", new b.a.b.b.m.a.a_2("placeId", "TEXT", true, 0));
        _columnsMyPlace.put("name", new b.a.b.b.m.a.a_2("name", "TEXT", false, 0));
        _columnsMyPlace.put("latitude", new b.a.b.b.m.a.a_2("latitude", "REAL", true, 0));
        _columnsMyPlace.put("longitude", new b.a.b.b.m.a.a_2("longitude", "REAL", true, 0));
        _columnsMyPlace.put("iconId", new b.a.b.b.m.a.a_2("iconId", "INTEGER", true, 0));
        _columnsMyPlace.put("locationId", new b.a.b.b.m.a.a_2("locationId", "TEXT", false, 0));
        final HashSet<b.a.b.b.m.a.b_2> _foreignKeysMyPlace = new HashSet<b.a.b.b.m.a.b_2>(0);
        final HashSet<b.a.b.b.m.a.d_2> _indicesMyPlace = new HashSet<b.a.b.b.m.a.d_2>(1);
        _indicesMyPlace.add(new b.a.b.b.m.a.d_2("index_MyPlace_placeId", true, Arrays.asList("placeId")));
        final b.a.b.b.m.a _infoMyPlace = new b.a.b.b.m.a("MyPlace", _columnsMyPlace, _foreignKeysMyPlace, _indicesMyPlace);
        final b.a.b.b.m.a _existingMyPlace = b.a.b.b.m.a.a(_db, "MyPlace");
        if (! _infoMyPlace.equals(_existingMyPlace)) {
          throw new IllegalStateException("Migration didn't properly handle MyPlace(ru.telvevan.androidclient.maps.repository.db.myplace.MyPlace).\n"
                  + " Expected:\n" + _infoMyPlace + "\n"
                  + " Found:\n" + _existingMyPlace);
        }
      }
    }, "bd3f6ee739eb67ce9e2d41aa58279270", "7bed39a7baed6fb3a9494d0715e987a3");
    // The open callback is attached here, so the create, drop, check and open steps above run
    // through this helper.
    final b.a.b.a.c_2.b_2 _sqliteConfig = b.a.b.a.c_2.b_2.a(configuration.b)
            .c(configuration.c)
            .b(_openCallback)
            .a();
    final b.a.b.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public DepthMapDao depthMapDao() {
    // Double-checked lazy creation. The volatile field lets the unlocked read see a fully built
    // DAO, and the re-check under the lock stops two threads from each making one.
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
    // Same double-checked pattern as depthMapDao.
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
    // Same double-checked pattern as depthMapDao.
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
