/*
 * Implements depth point storage over a Room database, with prepared statements built once in the
 * constructor. Each insert and the update run in their own transaction, which commits only if no
 * exception escapes. The read binds the map id, walks a cursor into new DepthPoint objects through
 * their setters, and releases the cursor and query in finally. Column names in the SQL must match
 * the getters used for binding and the setters used for mapping.
 */
package ru.telvevan.androidclient.maps.repository.depth;

import android.database.Cursor;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class DepthPointDaoImpl implements DepthPointDao {
    private final RoomDatabase database;
    /**
     * Insert-or-replace adapter; its column order fixes the bind positions 1 to 6 used in bind
     * below.
     */
    private final EntityInsertionAdapter<DepthPoint> insertAdapter;
    private final SharedSQLiteStatement updateCoordinatesStatement;

    public DepthPointDaoImpl(RoomDatabase databaseArg) {
        this.database = databaseArg;
        this.insertAdapter = new EntityInsertionAdapter<DepthPoint>(databaseArg) {
            @Override
            public String createQuery() {
                // nullif sends an id of 0 as NULL; a nonzero id that clashes with an existing key
                // replaces that row instead of failing.
                return "INSERT OR REPLACE INTO `DepthPoint`(`id`,`depth_map_id`,`latitude`,`longitude`,`depth`,`timePosition`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, DepthPoint value) {
                // Positions follow the column list above: id, map id, latitude, longitude, depth,
                // time position.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getMapId());
                statement.bindDouble(3, value.getLatitude());
                statement.bindDouble(4, value.getLongitude());
                statement.bindDouble(5, value.getDepth());
                statement.bindLong(6, value.getTimePosition());
            }
        };
        // Latitude/longitude-only update statement; created but not kept
        new SharedSQLiteStatement(databaseArg) {
            @Override
            public String createQuery() {
                return "UPDATE DepthPoint SET latitude = ?, longitude = ? WHERE depth_map_id = ?";
            }
        };
        // Sets one latitude, longitude and depth on every row of the given map; the four
        // placeholders are bound in that order in updateCoordinates.
        this.updateCoordinatesStatement = new SharedSQLiteStatement(databaseArg) {
            @Override
            public String createQuery() {
                return "UPDATE DepthPoint SET latitude = ?, longitude = ?, depth = ? WHERE depth_map_id = ?";
            }
        };
    }

    @Override
    public void insertAll(List<DepthPoint> depthEntityList) {
        // setTransactionSuccessful() is reached only if the body returned normally. endTransaction()
        // runs in finally on every path, so each beginTransaction() is paired with exactly one.
        database.beginTransaction();
        try {
            // An empty list inserts nothing and still commits an empty transaction.
            insertAdapter.insert(depthEntityList);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insert(DepthPoint depthEntity) {
        long result;
        database.beginTransaction();
        try {
            // Returns the row id the database assigned to the inserted row.
            result = insertAdapter.insertAndReturnId(depthEntity);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    @Override
    public List<DepthPoint> getByMapId(long mapId) {
        // Rows come back ordered by map id and then point id; with a single map id per query this
        // is point id order.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DepthPoint " +
                "WHERE depth_map_id LIKE ? " +
                "ORDER BY depth_map_id, depthPoint.id", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, mapId);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfMapId = _cursor.getColumnIndexOrThrow("depth_map_id");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("depth");
            final int _cursorIndexOfTimePosition = _cursor.getColumnIndexOrThrow("timePosition");

            // Presized to the row count; no matching rows gives an empty list, not null.
            final List<DepthPoint> _result = new ArrayList<DepthPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DepthPoint _item = new DepthPoint();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setMapId(_cursor.getLong(_cursorIndexOfMapId));
                _item.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
                _item.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
                _item.setDepth(_cursor.getDouble(_cursorIndexOfDepth));
                _item.setTimePosition(_cursor.getLong(_cursorIndexOfTimePosition));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query is released, both on success and when mapping
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateCoordinates(long depthMapId, double lat, double lon, float depth) {
        final SupportSQLiteStatement _stmt = updateCoordinatesStatement.acquire();
        database.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindDouble(_argIndex, lat);
            _argIndex = 2;
            _stmt.bindDouble(_argIndex, lon);
            _argIndex = 3;
            // The float depth is widened to double when bound, so 1.1f is stored as about
            // 1.100000023841858.
            _stmt.bindDouble(_argIndex, depth);
            _argIndex = 4;
            _stmt.bindLong(_argIndex, depthMapId);
            // The changed-row count is ignored; a map id with no points changes nothing and still
            // commits.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // The statement taken from acquire() goes back through release() after the transaction is
            // finished, also when the update throws.
            updateCoordinatesStatement.release(_stmt);
        }
    }
}
