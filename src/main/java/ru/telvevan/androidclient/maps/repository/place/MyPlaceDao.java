package ru.telvevan.androidclient.maps.repository.place;

import d.b.n;

import java.util.List;

public interface MyPlaceDao {

    /**
     * This matches places whose name contains the given text anywhere.
     */
    n<List<MyPlace>> searchByName(String name);

    n<List<MyPlace>> getAll();

    void insert(MyPlace connection);

    void insertOrReplaceAll(List<MyPlace> connection);

    void update(MyPlace connection);

    void delete(MyPlace mapConnection);
}
