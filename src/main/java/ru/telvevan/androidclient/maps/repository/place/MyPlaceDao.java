/*
 * Place storage: name search and a full listing as deferred Single results, plus insert, batch
 * insert-or-replace, update and delete.
 */
package ru.telvevan.androidclient.maps.repository.place;

import io.reactivex.Single;

import java.util.List;

public interface MyPlaceDao {

    Single<List<MyPlace>> searchByName(String name);

    Single<List<MyPlace>> getAll();

    void insert(MyPlace place);

    void insertOrReplaceAll(List<MyPlace> places);

    void update(MyPlace place);

    void delete(MyPlace place);
}
