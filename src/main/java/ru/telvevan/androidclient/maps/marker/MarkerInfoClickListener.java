/*
 * Turns a tap on a marker's info view into a place: the callback builds a place at the marker's
 * position, and only a non-null result is passed on as the chosen place.
 */
package ru.telvevan.androidclient.maps.marker;

import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;

import ru.telvevan.androidclient.maps.repository.place.MyPlace;

class MarkerInfoClickListener implements View.OnClickListener {
    final MarkerController.MarkerCallback callback;
    final Marker marker;

    MarkerInfoClickListener(MarkerController.MarkerCallback callback, Marker marker) {
        this.callback = callback;
        this.marker = marker;
    }

    @Override
    public void onClick(View v) {
        MyPlace place = callback.createPlaceAt(marker.getPosition());
        if (place != null) {
            callback.onPlaceChosen(place);
        }
    }
}
