/*
 * Callbacks that MyPlacesPresenter calls on the main thread to report loaded, added and removed
 * places, share files and errors.
 */
package ru.telvevan.androidclient.maps.view.myplace;

import android.net.Uri;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.place.MyPlace;

public interface MyPlacesView {

    void onPlaceRemoved(MyPlace place);

    void onPlaceAdded(MyPlace place);

    void onPlacesLoaded(List<MyPlace> places);

    void onFileReady(Uri uri);

    void onError(String error);
}
