/*
 * Callbacks through which a region list view receives the regions loaded for it, the status of a
 * running download and error messages.
 */
package ru.telvevan.androidclient.maps.view.regions.add;

import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.view.regions.offline.RegionsView;

public interface OfflineRegionView extends RegionsView {
    void onCachedRegionsChanged(List<Region> regions);

    void onStatusChanged(OfflineRegionStatus status);

    @Override
    void onError(String message);
}
