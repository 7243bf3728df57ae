/*
 * Implements place storage over a Room database with four adapters built in the constructor: plain
 * insert, insert-or-replace, delete by id and full-row update by id. Each write wraps one adapter
 * call in a transaction that commits only if the call returns normally, so a failing statement is
 * rolled back. The two reads return a Single whose callable runs the query when it is subscribed
 * and maps each cursor row to a MyPlace. Column names and bind positions must match the MyPlace
 * accessors and the order of the column lists in the SQL.
 */
package ru.telvevan.androidclient.maps.repository.place;

import android.database.Cursor;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MyPlaceDaoImpl implements MyPlaceDao {
    private final RoomDatabase database;
    /**
     * Plain insert; a clash on a unique key aborts with an exception.
     */
    private final EntityInsertionAdapter<MyPlace> insertAdapter;
    /**
     * Used by the batch write, where a clashing row is replaced.
     */
    private final EntityInsertionAdapter<MyPlace> insertOrReplaceAdapter;
    private final EntityDeletionOrUpdateAdapter<MyPlace> deleteAdapter;
    private final EntityDeletionOrUpdateAdapter<MyPlace> updateAdapter;

    public MyPlaceDaoImpl(RoomDatabase databaseArg) {
        this.database = databaseArg;
        this.insertAdapter = new EntityInsertionAdapter<MyPlace>(databaseArg) {
            @Override
            public String createQuery() {
                // nullif sends an id of 0 as NULL; OR ABORT makes a clash with an existing key
                // throw instead of overwriting.
                return "INSERT OR ABORT INTO `MyPlace`(`id`,`placeId`,`name`,`latitude`,`longitude`,`iconId`,`locationId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MyPlace value) {
                statement.bindLong(1, value.getId());
                // Null strings must go through bindNull because bindString rejects null; placeId,
                // name and locationId may each be null.
                if (value.getPlaceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getPlaceId());
                }
                if (value.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getName());
                }
                statement.bindDouble(4, value.getLatitude());
                statement.bindDouble(5, value.getLongitude());
                // getIconId turns 0 into the default drawable, so an icon id of 0 is never
                // written.
                statement.bindLong(6, value.getIconId());
                if (value.getLocationId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getLocationId());
                }
            }
        };
        this.insertOrReplaceAdapter = new EntityInsertionAdapter<MyPlace>(databaseArg) {
            @Override
            public String createQuery() {
                // Same bindings as the plain insert, but an id that already exists replaces that
                // whole row.
                return "INSERT OR REPLACE INTO `MyPlace`(`id`,`placeId`,`name`,`latitude`,`longitude`,`iconId`,`locationId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MyPlace value) {
                statement.bindLong(1, value.getId());
                if (value.getPlaceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getPlaceId());
                }
                if (value.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getName());
                }
                statement.bindDouble(4, value.getLatitude());
                statement.bindDouble(5, value.getLongitude());
                statement.bindLong(6, value.getIconId());
                if (value.getLocationId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getLocationId());
                }
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<MyPlace>(databaseArg) {
            @Override
            public String createQuery() {
                // Matches only by id; a place whose id is 0 or is not in the table deletes
                // nothing.
                return "DELETE FROM `MyPlace` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MyPlace value) {
                statement.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<MyPlace>(databaseArg) {
            @Override
            public String createQuery() {
                // Position 8 is the WHERE id and is bound from the same id as position 1, so the
                // key itself does not change, while every other column is overwritten, null
                // strings included.
                return "UPDATE OR ABORT `MyPlace` SET `id` = ?,`placeId` = ?,`name` = ?,`latitude` = ?,`longitude` = ?,`iconId` = ?,`locationId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MyPlace value) {
                statement.bindLong(1, value.getId());
                if (value.getPlaceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getPlaceId());
                }
                if (value.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getName());
                }
                statement.bindDouble(4, value.getLatitude());
                statement.bindDouble(5, value.getLongitude());
                statement.bindLong(6, value.getIconId());
                if (value.getLocationId() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getLocationId());
                }
                // Same id as position 1.
                statement.bindLong(8, value.getId());
            }
        };
    }

    @Override
    public void update(MyPlace myPlace) {
        // setTransactionSuccessful() is reached only if the body completed. endTransaction() in
        // finally pairs with beginTransaction() on every path.
        database.beginTransaction();
        try {
            // The changed-row count from handle is ignored; an unknown id updates nothing and
            // still commits.
            updateAdapter.handle(myPlace);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insertOrReplaceAll(List<MyPlace> myPlaceList) {
        database.beginTransaction();
        try {
            // Each place is inserted in turn inside one transaction, so either all are stored or,
            // after an exception, none are.
            insertOrReplaceAdapter.insert(myPlaceList);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(MyPlace myPlace) {
        database.beginTransaction();
        try {
            // Removes the row whose id equals the place's id.
            deleteAdapter.handle(myPlace);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void insert(MyPlace myPlace) {
        database.beginTransaction();
        try {
            // A clashing key throws here; setTransactionSuccessful is then skipped, so
            // endTransaction rolls the insert back.
            insertAdapter.insert(myPlace);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public Single<List<MyPlace>> getAll() {
        final String _sql = "SELECT * FROM MyPlace";
        // The query takes no arguments and is acquired now, but it runs only when the Single is
        // subscribed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // fromCallable runs the query again on each subscription, on whatever thread subscribes,
        // so callers choose the scheduler.
        return Single.fromCallable(new Callable<List<MyPlace>>() {
            @Override
            public List<MyPlace> call() throws Exception {
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("placeId");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
                    final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
                    final int _cursorIndexOfIconId = _cursor.getColumnIndexOrThrow("iconId");
                    final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");

                    // An empty table yields an empty list.
                    final List<MyPlace> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MyPlace _item;
                        final String _tmpPlaceId;
                        _tmpPlaceId = _cursor.getString(_cursorIndexOfPlaceId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final double _tmpLatitude;
                        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        final double _tmpLongitude;
                        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        // The constructor sets the default icon, which the stored icon id then
                        // overwrites; a stored 0 still reads as the default through getIconId.
                        _item = new MyPlace(_tmpPlaceId, _tmpName, _tmpLatitude, _tmpLongitude);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final int _tmpIconId;
                        _tmpIconId = _cursor.getInt(_cursorIndexOfIconId);
                        _item.setIconId(_tmpIconId);
                        final String _tmpLocationId;
                        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
                        _item.setLocationId(_tmpLocationId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closed on success and when a column lookup throws, for example when a
                    // renamed column makes getColumnIndexOrThrow fail.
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
    public Single<List<MyPlace>> searchByName(String name) {
        // The name is wrapped in % on both sides, so "bay" matches "Green Bay Point"; SQLite LIKE
        // ignores ASCII case, and % or _ inside the name act as wildcards.
        final String _sql = "SELECT * FROM MyPlace WHERE name LIKE '%' || ? || '%'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null name makes the whole pattern NULL, which matches no row, so the result is an
        // empty list.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        return Single.fromCallable(new Callable<List<MyPlace>>() {
            @Override
            public List<MyPlace> call() throws Exception {
                // The name was bound once when searchByName was called, and each subscription
                // reruns the query with that same value.
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("placeId");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
                    final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
                    final int _cursorIndexOfIconId = _cursor.getColumnIndexOrThrow("iconId");
                    final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");

                    final List<MyPlace> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MyPlace _item;
                        final String _tmpPlaceId;
                        _tmpPlaceId = _cursor.getString(_cursorIndexOfPlaceId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final double _tmpLatitude;
                        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                        final double _tmpLongitude;
                        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                        // Row mapping matches getAll column by column, so a schema change must
                        // update both.
                        _item = new MyPlace(_tmpPlaceId, _tmpName, _tmpLatitude, _tmpLongitude);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final int _tmpIconId;
                        _tmpIconId = _cursor.getInt(_cursorIndexOfIconId);
                        _item.setIconId(_tmpIconId);
                        final String _tmpLocationId;
                        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
                        _item.setLocationId(_tmpLocationId);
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
}
