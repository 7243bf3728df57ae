/*
 * Gson target for the regions endpoint; the regions list is filled only by deserialisation.
 */
package ru.telvevan.androidclient.maps.repository.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegionsResponse {

    @SerializedName("regions")
    List<Region> regions;

    public List<Region> getRegions() {
        return regions;
    }

}
