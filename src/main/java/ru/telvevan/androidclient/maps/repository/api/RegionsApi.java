/*
 * Declares one Retrofit call that fetches /regions.json and emits the parsed RegionsResponse as a
 * single RxJava value.
 */
package ru.telvevan.androidclient.maps.repository.api;

import io.reactivex.Single;

import retrofit2.http.GET;

import ru.telvevan.androidclient.maps.repository.dto.RegionsResponse;

public interface RegionsApi {

    @GET("/regions.json")
    Single<RegionsResponse> fetchRegions();

}
