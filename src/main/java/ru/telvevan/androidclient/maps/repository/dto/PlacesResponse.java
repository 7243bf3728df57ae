/*
 * Wraps a list of Place under the JSON key places; Converters.toPlacesResponse fills it for
 * serialisation.
 */
package ru.telvevan.androidclient.maps.repository.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlacesResponse {

    @SerializedName("places")
    private List<Place> places;

    public List<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> list) {
        places = list;
    }

}
