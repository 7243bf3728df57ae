/*
 * Lists the offline regions stored by Mapbox and hands them to a RegionsView, either as Region
 * objects or as id strings. Each listing drops the previous results and asks every region for its
 * status asynchronously, counting replies until all regions have answered, then notifies the view
 * once. The kept id map and list then back deletion and in-memory filtering, so deleteRegion and
 * filterRegions work only on what the last completed listing found.
 */
package ru.telvevan.androidclient.maps.view.regions.offline;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.util.LocaleUtils;
import ru.telvevan.androidclient.maps.util.Logger;

/**
 * Reads offline regions from the Mapbox OfflineManager and parses each region's metadata as JSON
 * into a Region. It keeps an id-to-region map for deletion.
 */
public class RegionsPresenter extends BaseRegionsPresenter {

    protected RegionsView view;
    protected OfflineManager offlineManager;
    /**
     * Filled by the last listing; deleteRegion looks up the Mapbox region to remove by the
     * Region's id here.
     */
    protected HashMap<String, OfflineRegion> regionsById;
    protected List<Region> regions;
    /**
     * Receives each parsed region's id string.
     */
    protected List<String> regionNames;
    /**
     * Number of status replies received in the current listing, compared against the array length
     * to tell when the last reply has arrived.
     */
    protected int completedCount;

    public RegionsPresenter(Context context, RegionsView view) {
        this.offlineManager = OfflineManager.getInstance(context);
        this.view = view;

    }

    public void listRegionNames() {
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                handleRegions(offlineRegions, true);
            }

            @Override
            public void onError(String error) {
                view.onError(error);
            }
        });
    }

    public void listRegions() {
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {

            @Override
            public void onList(final OfflineRegion[] offlineRegions) {
                handleRegions(offlineRegions, false);
            }

            @Override
            public void onError(String error) {
                view.onError(error);
            }
        });
    }

    private void handleRegions(OfflineRegion[] offlineRegions, boolean namesOnly) {
        // Fresh collections on every call, so results from an earlier listing are dropped; until
        // replies arrive, deleteRegion finds nothing in the empty map.
        regionsById = new HashMap<>();
        regions = new ArrayList<>();
        regionNames = new ArrayList<>();

        completedCount = 0;

        if (offlineRegions != null && offlineRegions.length > 0) {
            for (OfflineRegion region : offlineRegions) {
                region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
                    @Override
                    public void onStatus(OfflineRegionStatus status) {
                        // Incomplete regions still count as answered, so they are left out without
                        // holding back the result. Example: with three regions of which one is
                        // still downloading, the third reply shows the view two regions.
                        completedCount++;
                        if (status.isComplete()) {
                            Region parsedRegion = parseRegion(region);
                            // Regions whose metadata does not parse as JSON are left out of all
                            // three collections.
                            if (parsedRegion != null) {
                                regionsById.put(parsedRegion.getId(), region);
                                regions.add(parsedRegion);
                                regionNames.add(parsedRegion.getId());
                            }
                        }
                        // The view is notified only on the reply that brings the count up to the
                        // array length, since each region answers through its own callback.
                        if (completedCount >= offlineRegions.length) {
                            if(namesOnly) {
                                view.showRegionNames(regionNames);
                            } else {
                                view.showRegions(regions);
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        view.onError(error);
                    }
                });
            }
        } else {
            // With no regions the view still gets its callback, with empty lists.
            if (namesOnly) view.showRegionNames(regionNames);
            else view.showRegions(regions);
        }
    }

    private Region parseRegion(final OfflineRegion region) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        byte[] metadata = region.getMetadata();
        // Decoded with the platform default charset; a JsonSyntaxException is logged and yields
        // null, which handleRegions skips.
        String json = new String(metadata);
        Region regionData = null;
        try {
            regionData = gson.fromJson(json, Region.class);
        } catch (JsonSyntaxException e) {
            Logger.logDebug(e.getMessage());
        }

        return regionData;
    }

    public void deleteRegion(Region target) {
        // Null until the first listing runs; both guards report showError so the screen can clear
        // its progress.
        if (regionsById == null) {
            view.showError();
            return;
        }
        OfflineRegion region = regionsById.get(target.getId());
        if (region == null) {
            view.showError();
            return;
        }
        region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
            @Override
            public void onDelete() {
                // The id map entry goes too, so a second delete of the same region reports
                // showError.
                regionsById.remove(target.getId());
                view.removeRegion(target);
                // Dropped from the kept list as well, so a later filter does not show it again.
                regions.remove(target);
            }

            @Override
            public void onError(String error) {
                view.onError(error);
            }
        });
    }

    public void filterRegions(final String query) {
        if(regions == null) {
            view.showRegions(null);
            return;
        }

        if(TextUtils.isEmpty(query)) {
            view.showRegions(regions);
            return;
        }

        // Runs synchronously on the calling thread, since no scheduler is given. Matching is a
        // case-insensitive substring test on the locale's name, e.g. query "mos" keeps a region
        // named "Moscow".
        io.reactivex.Flowable.fromIterable(regions)
                .filter(region -> ((LocaleUtils.isRussianLocale() ? region.getNameRu() : region.getNameEn()).toLowerCase().contains(query.toLowerCase())))
                .toList()
                .subscribe(new io.reactivex.observers.DisposableSingleObserver<List<Region>>() {
                    @Override
                    public void onError(Throwable t) {
                        view.onError(t.getLocalizedMessage());
                    }

                    @Override
                    public void onSuccess(List<Region> regions) {
                        // This parameter shadows the field, so filtering leaves the kept full list
                        // unchanged.
                        view.showRegions(regions);
                    }
                });
    }

}
