/*
 * Room database declaration exposing DepthMapDao, MyPlaceDao and DepthPointDao; AppDatabase_Impl
 * builds the schema and returns one shared instance per accessor.
 */
package ru.telvevan.androidclient.maps.repository;

import android.arch.persistence.room.RoomDatabase;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPointDao;
import ru.telvevan.androidclient.maps.repository.place.MyPlaceDao;

public abstract class AppDatabase extends RoomDatabase {

    public abstract DepthMapDao depthMapDao();
    public abstract MyPlaceDao myPlaceDao();
    public abstract DepthPointDao depthPointDao();

}
