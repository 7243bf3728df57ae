package ru.telvevan.androidclient.maps.repository.place;

import android.database.Cursor;

import b.a.b.a.f_2;
import b.a.b.b.c_2;
import b.a.b.b.d_2;
import b.a.b.b.g_2;
import b.a.b.b.j_2;

import d.b.n;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MyPlaceDaoImpl implements MyPlaceDao {
    private final g_2 database;
    private final d_2<MyPlace> insertAdapter;
    private final d_2<MyPlace> insertOrReplaceAdapter;
    private final c_2<MyPlace> deleteAdapter;
    private final c_2<MyPlace> updateAdapter;

    public MyPlaceDaoImpl(g_2 databaseArg) {
        this.database = databaseArg;
        this.insertAdapter = new d_2<MyPlace>(databaseArg) {
            @Override
            public String d() {
                // OR ABORT makes a conflicting insert fail instead of replacing the existing row.
                // An id of 0 is stored as NULL.
                return "INSERT OR ABORT INTO `MyPlace`(`id`,`placeId`,`name`,`latitude`,`longitude`,`iconId`,`locationId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void g(f_2 statement, MyPlace value) {
                // Null strings need an explicit bindNull. getIconId() is what gets bound, so an
                // icon of 0 is stored as the blue icon's id.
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
        this.insertOrReplaceAdapter = new d_2<MyPlace>(databaseArg) {
            @Override
            public String d() {
                // The bindings are the same as in the plain insert and only the conflict clause
                // differs. A row with an existing id is therefore overwritten.
                return "INSERT OR REPLACE INTO `MyPlace`(`id`,`placeId`,`name`,`latitude`,`longitude`,`iconId`,`locationId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void g(f_2 statement, MyPlace value) {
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
        this.deleteAdapter = new c_2<MyPlace>(databaseArg) {
            @Override
            public String d() {
                // Only the id is matched. The other fields of the passed place are ignored.
                return "DELETE FROM `MyPlace` WHERE `id` = ?";
            }

            @Override
            public void g(f_2 statement, MyPlace value) {
                statement.bindLong(1, value.getId());
            }
        };
        this.updateAdapter = new c_2<MyPlace>(databaseArg) {
            @Override
            public String d() {
                // id is both set and matched with the same value, so the key never changes here.
                // OR ABORT makes the statement fail on a conflict.
                return "UPDATE OR ABORT `MyPlace` SET `id` = ?,`placeId` = ?,`name` = ?,`latitude` = ?,`longitude` = ?,`iconId` = ?,`locationId` = ? WHERE `id` = ?";
            }

            @Override
            public void g(f_2 statement, MyPlace value) {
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
                // The 8th placeholder is the WHERE id. It must stay the same value as the first
                // placeholder.
                statement.bindLong(8, value.getId());
            }
        };
    }

    @Override
    public void update(MyPlace myPlace) {
        // o() is reached only if the body completed. f() in finally pairs with b() on every path.
        database.b();
        try {
            updateAdapter.h(myPlace);
            database.o();
        } finally {
            database.f();
        }
    }

    @Override
    public void insertOrReplaceAll(List<MyPlace> myPlaceList) {
        database.b();
        try {
            insertOrReplaceAdapter.h(myPlaceList);
            database.o();
        } finally {
            database.f();
        }
    }

    @Override
    public void delete(MyPlace myPlace) {
        database.b();
        try {
            deleteAdapter.h(myPlace);
            database.o();
        } finally {
            database.f();
        }
    }

    @Override
    public void insert(MyPlace myPlace) {
        database.b();
        try {
            insertAdapter.i(myPlace);
            database.o();
        } finally {
            database.f();
        }
    }

    @Override
    public n<List<MyPlace>> getAll() {
        final String _sql = "SELECT * FROM MyPlace";
        // The statement is built once here and released only from the callable's finalize(). Every
        // run of call() therefore reuses it.
        final j_2 _statement = j_2.d(_sql, 0);
        return n.g(new Callable<List<MyPlace>>() {
            @Override
            public List<MyPlace> call() throws Exception {
                // The cursor is opened inside call(), not when getAll() returns.
                final Cursor _cursor = database.m(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("placeId");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
                    final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
                    final int _cursorIndexOfIconId = _cursor.getColumnIndexOrThrow("iconId");
                    final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");

                    // An empty table yields an empty list, never null.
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
                        // The constructor sets the default icon, and setIconId then overrides it
                        // with the stored value. getIconId still maps a stored 0 back to the blue
                        // icon.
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
                _statement.N();
            }
        });
    }

    @Override
    public n<List<MyPlace>> searchByName(String name) {
        // This is a substring match: "ake" finds both "Lake" and "Drake". Any % or _ in the text
        // also acts as a wildcard. SQLite's default LIKE ignores case for ASCII letters.
        final String _sql = "SELECT * FROM MyPlace WHERE name LIKE '%' || ? || '%'";
        final j_2 _statement = j_2.d(_sql, 1);
        int _argIndex = 1;
        // With a null name, '%' || NULL is NULL, so LIKE matches no row and the list comes back
        // empty.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        return n.g(new Callable<List<MyPlace>>() {
            @Override
            public List<MyPlace> call() throws Exception {
                // The name is bound once above, so every run of call() searches for the same text.
                final Cursor _cursor = database.m(_statement);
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
                    // Only the cursor is closed here. The statement outlives call() and is
                    // released in finalize().
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.N();
            }
        });
    }
}
