/*
 * Fetches the list of map regions a server offers, filters it by name, and downloads one region's
 * tiles for offline use. loadRegions loads the list in the background, sorts it by name and stores
 * it in cachedRegions, which applyFilter then searches. downloadRegion builds a tile pyramid from
 * the region's bounds and hands it to the inherited offlineManager. CreateRegionCallback stores
 * the created region in offlineRegion, starts it and attaches a RegionObserver that forwards
 * progress and errors to the listener. offlineRegion is the single reference shared by that
 * callback, cancelDownload and releaseRegion, so a newer download replaces the older one there.
 */
package ru.telvevan.androidclient.maps.view.regions.add;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.repository.dto.RegionsResponse;
import ru.telvevan.androidclient.maps.util.LocaleUtils;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.NetworkUtils;
import ru.telvevan.praktik.R;

public class OfflineRegionDownloader extends RegionAdder {

    /**
     * Also read by RegionObserver, through callback.downloader.tag, for its completion log line.
     */
    final String tag = OfflineRegionDownloader.class.getSimpleName();

    private MapDao repository;

    /**
     * Set by CreateRegionCallback.onCreate and cleared by releaseRegion; null means no download is
     * being tracked.
     */
    OfflineRegion offlineRegion;

    /**
     * Kept here as well as being passed to super, so the inner callback classes can reach it as
     * downloader.listener.
     */
    OfflineRegionView listener;

    /**
     * Null until loadRegions succeeds, unless the second constructor supplied it; applyFilter
     * reports null while it stays null.
     */
    private List<Region> cachedRegions;

    /**
     * Constructor for downloading only.
     *
     * @param context  context
     * @param repository map API
     */
    public OfflineRegionDownloader(Context context, MapDao repository, OfflineRegionView listener) {
        super(context, listener);
        this.repository = repository;
        this.listener = listener;
    }

    /**
     * Constructor for downloading with listing downloaded regions.
     *
     * @param context         context
     * @param repository      map API
     * @param cachedRegions cached regions
     */
    public OfflineRegionDownloader(Context context, MapDao repository, OfflineRegionView listener, List<Region> cachedRegions) {
        super(context, listener);
        this.repository = repository;
        this.listener = listener;
        this.cachedRegions = cachedRegions;
    }

    /**
     * Required method for region creation.
     *
     * @param metadata region metadata
     * @return metadata encoded as UTF-8 JSON, or null on failure
     */
    private byte[] encodeMetadata(Region metadata) {
        // Stays null if serialization or byte encoding throws, and createOfflineRegion is then
        // given null metadata.
        byte[] metadataBytes = null;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(metadata);
            metadataBytes = json.getBytes("UTF-8");
        } catch (Exception e) {
            Log.e(tag, "Failed to encode metadata: " + e.getMessage());
        }
        return metadataBytes;
    }

    /**
     * Release offline region.
     */
    final void releaseRegion() {
        // The observer is detached before the reference is dropped, so no later status or error
        // reaches the listener; a second call does nothing.
        if (offlineRegion != null) {
            offlineRegion.setObserver(null);
            offlineRegion = null;
        }
    }

    @Override
    public void downloadRegion(Context context, final Region region, double zoom) {
        // The two opposite corners, max latitude/longitude and min latitude/longitude, fix the
        // rectangle that the builder spans.
        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                .include(new LatLng(region.getLatMax(), region.getLonMax()))
                .include(new LatLng(region.getLatMin(), region.getLonMin()))
                .build();
        double minZoom = zoom;
        // The upper zoom is raised to at least 10: zoom 7 gives the range 7 to 10, and zoom 12
        // gives 12 to 12.
        double maxZoom = zoom >= 10 ? zoom : 10;
        // Screen density, for example 2.0 on an xhdpi display, so the tiles are rendered for this
        // display.
        float pixelRatio = context.getResources().getDisplayMetrics().density;
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                MapConfig.styleUrl(),
                latLngBounds,
                minZoom,
                maxZoom,
                pixelRatio);

        // Encode metadata
        byte[] metadata = encodeMetadata(region);

        // Create offline region
        offlineManager.createOfflineRegion(definition, metadata, new CreateRegionCallback(this, context));
    }

    /**
     * Method for load all regions in cache.
     *
     * @param context app context for internet checkout
     */
    @Override
    public void loadRegions(final Context context) {
        // Fetched on the IO scheduler, flattened into single regions, collected with
        // RegionNameComparator into one sorted list, and delivered on the main thread so the
        // listener can update the UI.
        Single single = repository.fetchRegions()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .toFlowable()
                .flatMap(new Function<RegionsResponse, Flowable<Region>>() {
                    @Override
                    public Flowable<Region> apply(RegionsResponse regionsResponse) throws Exception {
                        return Flowable.fromIterable(regionsResponse.getRegions());
                    }
                }).toSortedList(new Region.RegionNameComparator())
                .observeOn(AndroidSchedulers.mainThread());
        DisposableSingleObserver<List<Region>> observer = new DisposableSingleObserver<List<Region>>() {
            @Override
            public void onError(Throwable e) {
                // Without a network connection the user sees the localized no-internet text
                // instead of the raw exception message.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    listener.onError(context.getString(R.string.maps_error_no_internet));
                } else {
                    listener.onError(e.getLocalizedMessage());
                }
            }

            @Override
            public void onSuccess(List<Region> regions) {
                // The list is stored before notifying, so a filter that the listener starts
                // already searches the new list.
                OfflineRegionDownloader.this.cachedRegions = regions;
                listener.onCachedRegionsChanged(regions);
            }
        };
        single.subscribeWith(observer);
        // Registered in disposables so this subscription can be disposed together with the others.
        disposables.add(observer);
    }

    @Override
    public void applyFilter(final String query) {
        // With no list loaded yet, the listener receives null instead of an empty list.
        if (cachedRegions == null) {
            listener.onCachedRegionsChanged(null);
            return;
        }
        // An empty or null query returns the whole cached list with no filtering.
        if (TextUtils.isEmpty(query)) {
            listener.onCachedRegionsChanged(cachedRegions);
            return;
        }
        // No scheduler is set, so the filter runs on the calling thread, and matches keep the
        // order of cachedRegions.
        Single single = Flowable.fromIterable(cachedRegions)
                .filter(new io.reactivex.functions.Predicate<Region>() {
                    @Override
                    public boolean test(Region region) throws Exception {
                        String name;
                        // The name shown for the current locale is matched case-insensitively as a
                        // substring: the query "mos" matches "Moscow". If the chosen name is null,
                        // the exception reaches onError.
                        if (LocaleUtils.isRussianLocale()) {
                            name = region.getNameRu();
                        } else {
                            name = region.getNameEn();
                        }
                        return name.toLowerCase().contains(query.toLowerCase());
                    }
                })
                .toList();
        DisposableSingleObserver<List<Region>> observer = new DisposableSingleObserver<List<Region>>() {
            @Override
            public void onError(Throwable e) {
                listener.onError(e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(List<Region> regions) {
                listener.onCachedRegionsChanged(regions);
            }
        };
        single.subscribeWith(observer);
        disposables.add(observer);
    }

    @Override
    public void cancelDownload() {
        // Does nothing when no download is tracked; the state has to be set before releaseRegion,
        // because release clears the reference.
        if (offlineRegion != null) {
            // inactive download state
            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
            releaseRegion();
        }
    }

    class CreateRegionCallback implements OfflineManager.CreateOfflineRegionCallback {
        final OfflineRegionDownloader downloader;
        final Context context;

        CreateRegionCallback(OfflineRegionDownloader downloader, Context context) {
            this.downloader = downloader;
            this.context = context;
        }

        @Override
        public void onCreate(OfflineRegion offlineRegion) {
            // Storing the region is what lets cancelDownload and releaseRegion reach it later.
            downloader.offlineRegion = offlineRegion;
            // active download state
            downloader.offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
            // Monitor the download progress
            downloader.offlineRegion.setObserver(new RegionObserver(this));
        }

        @Override
        public void onError(String error) {
            // A creation failure passes the SDK's error text straight to the listener and leaves
            // offlineRegion unchanged.
            downloader.listener.onError(error);
        }

        class RegionObserver implements OfflineRegion.OfflineRegionObserver {
            private boolean errorReported = false;

            final CreateRegionCallback callback;

            RegionObserver(CreateRegionCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onStatusChanged(OfflineRegionStatus status) {
                // Every status is forwarded, including the final complete one, before the region
                // is released.
                callback.downloader.listener.onStatusChanged(status);

                // Check if the download has completed
                if (status.isComplete()) {
                    Log.d(callback.downloader.tag, "Region downloaded successfully.");
                    // After completion, further callbacks stop and offlineRegion returns to null.
                    callback.downloader.releaseRegion();
                }
            }

            @Override
            public void onError(OfflineRegionError error) {
                // Only the first error per observer is reported and later ones are dropped; a
                // connection failure is shown as the no-internet text. The region is not released
                // here.
                if (!errorReported) {
                    if ("REASON_CONNECTION".equals(error.getReason())) {
                        callback.downloader.listener.onError(callback.context.getString(R.string.maps_error_no_internet));
                    } else {
                        callback.downloader.listener.onError(error.getMessage());
                    }
                    errorReported = true;
                }
            }

            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
                // Hitting the tile count limit calls showError with no details, and the region
                // stays tracked.
                callback.downloader.listener.showError();
            }
        }
    }
}
