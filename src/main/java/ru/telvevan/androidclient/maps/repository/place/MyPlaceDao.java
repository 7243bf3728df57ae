package ru.telvevan.androidclient.maps.repository.place;

import io.reactivex.Single;

import java.util.List;

public interface MyPlaceDao {

    /**
     * This matches places whose name contains the given text anywhere.
     */
    Single<List<MyPlace>> searchByName(String name);

    Single<List<MyPlace>> getAll();

    void insert(MyPlace connection);

    void insertOrReplaceAll(List<MyPlace> connection);

    void update(MyPlace connection);

    void delete(MyPlace mapConnection);
}
