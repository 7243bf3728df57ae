package ru.telvevan.androidclient.maps.view.regions.add;

import android.content.Context;

import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.view.regions.offline.RegionsPresenter;
import ru.telvevan.androidclient.maps.view.regions.offline.RegionsView;

abstract public class RegionAdder extends RegionsPresenter {
    public RegionAdder(Context context, RegionsView view) {
        super(context, view);
    }

    /**
     * AddRegionFragment starts every download at zoom 0.0 and cancels it on error, on
     * cancel and on destroy.
     */
    abstract void downloadRegion(Context context, Region region, double zoom);

    abstract void loadRegions(Context context);

    abstract void applyFilter(String text);

    abstract void cancelDownload();
}
