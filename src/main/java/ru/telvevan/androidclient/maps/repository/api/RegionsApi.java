package ru.telvevan.androidclient.maps.repository.api;

import d.b.n;

import i.s.d_2;

import ru.telvevan.androidclient.maps.repository.dto.RegionsResponse;

public interface RegionsApi {

    /**
     * Fetches the whole region tree from regions.json as one response.
     */
    @d_2("/regions.json")
    n<RegionsResponse> fetchRegions();

}
