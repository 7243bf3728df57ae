/*
 * Gson transfer object for one saved place, holding an id, a name and a coordinate pair;
 * Converters copies it to and from MyPlace field by field.
 */
package ru.telvevan.androidclient.maps.repository.dto;

import com.google.gson.annotations.SerializedName;

public class Place {

    @SerializedName("placeId")
    private String placeId;
    @SerializedName("name")
    private String name;
    /**
     * Primitive doubles, so a coordinate missing from the JSON stays 0.0 rather than null.
     */
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

}
