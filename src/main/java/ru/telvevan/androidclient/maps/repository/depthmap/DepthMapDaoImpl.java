/*
 * Implements DepthMapDao on a Room database with SQLite statements. Writes go through adapters and
 * shared statements built once in the constructor. Each write opens a transaction, binds,
 * executes, marks success and ends the transaction in finally, so a throw before
 * setTransactionSuccessful leaves the change uncommitted. Reads bind their arguments at once but
 * return a Single whose callable queries only on subscription and copies each cursor row into a
 * new DepthMap through its setters. Maps form a parent and child tree through parentSessionId,
 * which the root, child, search and delete-by-session queries use.
 */
package ru.telvevan.androidclient.maps.repository.depthmap;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.telvevan.androidclient.maps.repository.dto.Session;

@SuppressWarnings("unchecked")
public class DepthMapDaoImpl extends DepthMapDao {
  /**
   * The database that every statement and transaction here runs against.
   */
  private final RoomDatabase __db;

  /**
   * Insert-or-replace adapter. It binds all eight columns of a DepthMap and returns the row id.
   */
  private final EntityInsertionAdapter<DepthMap> __insertionAdapterOfDepthMap;

  /**
   * Rewrites every column of the row whose id equals the map's id.
   */
  private final EntityDeletionOrUpdateAdapter<DepthMap> __updateAdapterOfDepthMap;

  /**
   * Shared statements are compiled once and handed out by acquire. Each caller must release the
   * statement afterwards so the next caller can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByName;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySession;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePaletteId;

  /**
   * Creates the adapters and shared statements up front; the SQL text is fixed here and values are
   * bound on each call.
   */
  public DepthMapDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDepthMap = new EntityInsertionAdapter<DepthMap>(__db) {
      @Override
      public String createQuery() {
        // For example, an id of 0 becomes NULL and the database picks the id that
        // insertAndReturnId hands back, while an id of 7 is written as 7.
        return "INSERT OR REPLACE INTO `DepthMap`(`id`,`sessionId`,`name`,`date`,`parentSessionId`,`correctionValue`,`fileName`,`paletteId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          DepthMap value) {
        stmt.bindLong(1, value.getId());
        // Nullable strings are bound with bindNull because bindString does not accept null.
        if (value.getSessionId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSessionId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDate());
        }
        if (value.getParentSessionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getParentSessionId());
        }
        // The float correction value is widened to double for binding.
        stmt.bindDouble(6, value.getCorrectionValue());
        if (value.getFileName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFileName());
        }
        stmt.bindLong(8, value.getPaletteId());
      }
    };
    new EntityDeletionOrUpdateAdapter<DepthMap>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DepthMap` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          DepthMap value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfDepthMap = new EntityDeletionOrUpdateAdapter<DepthMap>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched, so the row keeps its id. If no row has that id, nothing
        // changes and no error is raised.
        return "UPDATE OR ABORT `DepthMap` SET `id` = ?,`sessionId` = ?,`name` = ?,`date` = ?,`parentSessionId` = ?,`correctionValue` = ?,`fileName` = ?,`paletteId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          DepthMap value) {
        stmt.bindLong(1, value.getId());
        if (value.getSessionId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSessionId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDate());
        }
        if (value.getParentSessionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getParentSessionId());
        }
        stmt.bindDouble(6, value.getCorrectionValue());
        if (value.getFileName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFileName());
        }
        stmt.bindLong(8, value.getPaletteId());
        // The ninth parameter is the WHERE id, bound after the eight SET values.
        stmt.bindLong(9, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM DepthMap WHERE DepthMap.name = ?";
      }
    };
    this.__preparedStmtOfDeleteBySession = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The same session id goes into both placeholders, so one call removes the map with that
        // sessionId and every map whose parentSessionId points to it. A NULL argument matches
        // neither, since = NULL is never true.
        return "DELETE FROM DepthMap WHERE sessionId =? OR parentSessionId = ?";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only points at latitude -1 and longitude -1 are counted. A map with one such point plus
        // any number of other points is deleted. A map with no points, none such, or two such
        // points stays.
        return "DELETE FROM DepthMap WHERE (SELECT COUNT(*) FROM depthPoint WHERE depthPoint.depth_map_id = DepthMap.id AND depthPoint.latitude = -1 AND depthPoint.longitude = -1 ) = 1";
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM depthpoint WHERE depthPoint.latitude = -1 AND depthPoint.longitude = -1";
      }
    };
    this.__preparedStmtOfUpdatePaletteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The first placeholder is the palette and the second is the map id; updatePaletteId binds
        // them in that order.
        return "UPDATE DepthMap SET paletteId = ? WHERE id = ?";
      }
    };
  }

  @Override
  public void deleteByName(String name) {
    // The statement is acquired before the transaction so the finally block always releases the
    // same statement.
    final SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteByName.acquire();
    __db.beginTransaction();
    try {
      // A null name binds NULL, and name = NULL matches no row, so nothing is deleted.
      if (name == null) {
        stmt.bindNull(1);
      } else {
        stmt.bindString(1, name);
      }
      stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction ends before the statement is released; the delete commits only if
      // setTransactionSuccessful was reached.
      __db.endTransaction();
      __preparedStmtOfDeleteByName.release(stmt);
    }
  }

  @Override
  public void deleteBySession(String sessionId) {
    final SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteBySession.acquire();
    __db.beginTransaction();
    try {
      if (sessionId == null) {
        stmt.bindNull(1);
      } else {
        stmt.bindString(1, sessionId);
      }
      // Binds the same value as parameter 1, for the parentSessionId branch of the WHERE clause.
      if (sessionId == null) {
        stmt.bindNull(2);
      } else {
        stmt.bindString(2, sessionId);
      }
      stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySession.release(stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Takes no parameters; the SQL picks the rows itself through the depth-point count.
      stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(stmt);
    }
  }

  @Override
  public Single<DepthMap> getById(long id) {
    // The SQL and id are bound now, at call time, so every later subscription queries the same id.
    final String _sql = "SELECT * FROM DepthMap WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Each subscription runs the query again on the same bound statement.
    return Single.fromCallable(new Callable<DepthMap>() {
      @Override
      public DepthMap call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow fails with IllegalArgumentException if the result lacks one of
          // the expected columns.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("sessionId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfParentSessionId = _cursor.getColumnIndexOrThrow("parentSessionId");
          final int _cursorIndexOfCorrectionValue = _cursor.getColumnIndexOrThrow("correctionValue");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
          final int _cursorIndexOfPaletteId = _cursor.getColumnIndexOrThrow("paletteId");
          final DepthMap _result;
          // Only the first row is read; any further rows are ignored.
          if(_cursor.moveToFirst()) {
            _result = new ru.telvevan.androidclient.maps.repository.depthmap.DepthMap();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            _result.setSessionId(_tmpSessionId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            _result.setDate(_tmpDate);
            final String _tmpParentSessionId;
            _tmpParentSessionId = _cursor.getString(_cursorIndexOfParentSessionId);
            _result.setParentSessionId(_tmpParentSessionId);
            final float _tmpCorrectionValue;
            _tmpCorrectionValue = _cursor.getFloat(_cursorIndexOfCorrectionValue);
            _result.setCorrectionValue(_tmpCorrectionValue);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _result.setFileName(_tmpFileName);
            final int _tmpPaletteId;
            _tmpPaletteId = _cursor.getInt(_cursorIndexOfPaletteId);
            _result.setPaletteId(_tmpPaletteId);
          } else {
            _result = null;
          }
          // With no row, the Single fails with EmptyResultSetException instead of emitting null,
          // which a Single cannot emit.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed in finally so a failed column lookup or read does not leave it
          // open.
          _cursor.close();
        }
      }

      // The pooled query object is given back only when this callable is garbage-collected, since
      // the Single may be subscribed again at any time before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<DepthMap>> getRootMaps() {
    // Root maps are the rows with NULL parentSessionId, returned in ascending id order.
    final String _sql = "SELECT * FROM DepthMap WHERE parentSessionId IS NULL ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<DepthMap>>() {
      @Override
      public List<DepthMap> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("sessionId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfParentSessionId = _cursor.getColumnIndexOrThrow("parentSessionId");
          final int _cursorIndexOfCorrectionValue = _cursor.getColumnIndexOrThrow("correctionValue");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
          final int _cursorIndexOfPaletteId = _cursor.getColumnIndexOrThrow("paletteId");
          // The list is sized from the row count so it does not grow while it is filled.
          final List<DepthMap> _result = new ArrayList<DepthMap>(_cursor.getCount());
          // moveToNext starts before the first row, so an empty result gives an empty list, not an
          // error.
          while(_cursor.moveToNext()) {
            final DepthMap _item;
            _item = new ru.telvevan.androidclient.maps.repository.depthmap.DepthMap();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.setSessionId(_tmpSessionId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            final String _tmpParentSessionId;
            _tmpParentSessionId = _cursor.getString(_cursorIndexOfParentSessionId);
            _item.setParentSessionId(_tmpParentSessionId);
            final float _tmpCorrectionValue;
            _tmpCorrectionValue = _cursor.getFloat(_cursorIndexOfCorrectionValue);
            _item.setCorrectionValue(_tmpCorrectionValue);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _item.setFileName(_tmpFileName);
            final int _tmpPaletteId;
            _tmpPaletteId = _cursor.getInt(_cursorIndexOfPaletteId);
            _item.setPaletteId(_tmpPaletteId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<DepthMap>> searchByName(String query) {
    // The argument is wrapped in % on both sides, so a query of lake matches any root map whose
    // name contains it. A % or _ in the query acts as a wildcard. An empty string matches every
    // root map with a non-null name, and child maps never match.
    final String _sql = "SELECT * FROM DepthMap WHERE name LIKE '%' || ? || '%' AND parentSessionId IS NULL ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null query makes the concatenation NULL, so LIKE matches nothing and the list is empty.
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    return Single.fromCallable(new Callable<List<DepthMap>>() {
      @Override
      public List<DepthMap> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("sessionId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfParentSessionId = _cursor.getColumnIndexOrThrow("parentSessionId");
          final int _cursorIndexOfCorrectionValue = _cursor.getColumnIndexOrThrow("correctionValue");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
          final int _cursorIndexOfPaletteId = _cursor.getColumnIndexOrThrow("paletteId");
          final List<DepthMap> _result = new ArrayList<DepthMap>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DepthMap _item;
            _item = new ru.telvevan.androidclient.maps.repository.depthmap.DepthMap();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.setSessionId(_tmpSessionId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            final String _tmpParentSessionId;
            _tmpParentSessionId = _cursor.getString(_cursorIndexOfParentSessionId);
            _item.setParentSessionId(_tmpParentSessionId);
            final float _tmpCorrectionValue;
            _tmpCorrectionValue = _cursor.getFloat(_cursorIndexOfCorrectionValue);
            _item.setCorrectionValue(_tmpCorrectionValue);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _item.setFileName(_tmpFileName);
            final int _tmpPaletteId;
            _tmpPaletteId = _cursor.getInt(_cursorIndexOfPaletteId);
            _item.setPaletteId(_tmpPaletteId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<DepthMap>> getChildMaps(String sessionId) {
    // Returns only direct children of the given session, not grandchildren. A null argument gives
    // an empty list, and with no ORDER BY the row order is not defined.
    final String _sql = "SELECT * FROM DepthMap WHERE parentSessionId= ? AND parentSessionId IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sessionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sessionId);
    }
    return Single.fromCallable(new Callable<List<DepthMap>>() {
      @Override
      public List<DepthMap> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("sessionId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfParentSessionId = _cursor.getColumnIndexOrThrow("parentSessionId");
          final int _cursorIndexOfCorrectionValue = _cursor.getColumnIndexOrThrow("correctionValue");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
          final int _cursorIndexOfPaletteId = _cursor.getColumnIndexOrThrow("paletteId");
          final List<DepthMap> _result = new ArrayList<DepthMap>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DepthMap _item;
            _item = new ru.telvevan.androidclient.maps.repository.depthmap.DepthMap();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            _item.setSessionId(_tmpSessionId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            final String _tmpParentSessionId;
            _tmpParentSessionId = _cursor.getString(_cursorIndexOfParentSessionId);
            _item.setParentSessionId(_tmpParentSessionId);
            final float _tmpCorrectionValue;
            _tmpCorrectionValue = _cursor.getFloat(_cursorIndexOfCorrectionValue);
            _item.setCorrectionValue(_tmpCorrectionValue);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            _item.setFileName(_tmpFileName);
            final int _tmpPaletteId;
            _tmpPaletteId = _cursor.getInt(_cursorIndexOfPaletteId);
            _item.setPaletteId(_tmpPaletteId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Long insert(final DepthMap info) {
    // Opens its own transaction; when called from insertFromInfo, this one nests inside the outer
    // one.
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted or replaced row; on replace, that is the reused id.
      long _result = __insertionAdapterOfDepthMap.insertAndReturnId(info);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertFromInfo(Session info) {
    // An exception from either the map insert or the point insert in super.insertFromInfo skips
    // setTransactionSuccessful, so this transaction ends without committing.
    __db.beginTransaction();
    try {
      // Runs the DepthMapDao body: insert the map, then convert and insert its points under the
      // returned map id.
      Long _result = super.insertFromInfo(info);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DepthMap info) {
    __db.beginTransaction();
    try {
      // handle runs the UPDATE OR ABORT statement; the count of changed rows it returns is
      // dropped.
      __updateAdapterOfDepthMap.handle(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePaletteId(long mapId, int paletteId) {
    final SupportSQLiteStatement stmt = this.__preparedStmtOfUpdatePaletteId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The palette goes to parameter 1 and the map id to parameter 2, matching the SQL order. An
      // id with no row updates nothing.
      stmt.bindLong(_argIndex, paletteId);
      _argIndex = 2;
      stmt.bindLong(_argIndex, mapId);
      stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePaletteId.release(stmt);
    }
  }

}
