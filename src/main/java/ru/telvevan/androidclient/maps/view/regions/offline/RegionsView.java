/*
 * Callbacks through which RegionsPresenter reports listings, filter results, deletions and
 * failures to its screen.
 */
package ru.telvevan.androidclient.maps.view.regions.offline;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.dto.Region;

public interface RegionsView {
    void showRegions(List<Region> regions);
    void showRegionNames(List<String> regions);
    void showError();
    void removeRegion(Region target);
    void onError(String message);
}
