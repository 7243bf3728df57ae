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

import d.b.f_2;
import d.b.n;
import d.b.q.b.a;
import d.b.t.e_2;
import d.b.v.b_2;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.dto.Region;
import ru.telvevan.androidclient.maps.repository.dto.RegionsResponse;
import ru.telvevan.androidclient.maps.util.LocaleUtils;
import ru.telvevan.androidclient.maps.util.MapConfig;
import ru.telvevan.androidclient.maps.util.NetworkUtils;
import ru.telvevan.praktik.R;

public class OfflineRegionDownloader extends RegionAdder {

    final String tag = OfflineRegionDownloader.class.getSimpleName();

    private MapDao repository;

    OfflineRegion offlineRegion;

    AddRegionView listener;

    private List<Region> cachedRegions;

    /**
     * Constructor for downloading only.
     *
     * @param context  context
     * @param repository map API
     */
    public OfflineRegionDownloader(Context context, MapDao repository, AddRegionView listener) {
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
    public OfflineRegionDownloader(Context context, MapDao repository, AddRegionView listener, List<Region> cachedRegions) {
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
        if (offlineRegion != null) {
            offlineRegion.j(null);
            offlineRegion = null;
        }
    }

    @Override
    public void downloadRegion(Context context, final Region downloadLocations, double zoom) {
        LatLngBounds latLngBounds = new LatLngBounds.b_2()
                .b(new LatLng(downloadLocations.getLatMax(), downloadLocations.getLonMax()))
                .b(new LatLng(downloadLocations.getLatMin(), downloadLocations.getLonMin()))
                .a();
        double minZoom = zoom;
        double maxZoom = zoom >= 10 ? zoom : 10;
        float pixelRatio = context.getResources().getDisplayMetrics().density;
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                MapConfig.styleUrl(),
                latLngBounds,
                minZoom,
                maxZoom,
                pixelRatio);

        // Encode metadata
        byte[] metadata = encodeMetadata(downloadLocations);

        // Create offline region
        offlineManager.d(definition, metadata, new CreateRegionCallback(this, context));
    }

    /**
     * Method for load all regions in cache.
     *
     * @param context app context for internet checkout
     */
    @Override
    public void loadRegions(final Context context) {
        n single = repository.getDepthMapState()
                .k(d.b.x.a.b())
                .m()
                .g(new e_2<RegionsResponse, f_2<Region>>() {
                    @Override
                    public f_2<Region> a(RegionsResponse regionsResponse) throws Exception {
                        return f_2.j(regionsResponse.getRegions());
                    }
                }).u(new Region.RegionNameComparator())
                .i(a.a());
        b_2<List<Region>> observer = new b_2<List<Region>>() {
            @Override
            public void b(Throwable e) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    listener.onError(context.getString(R.string.maps_error_no_internet));
                } else {
                    listener.onError(e.getLocalizedMessage());
                }
            }

            @Override
            public void j(List<Region> regions) {
                OfflineRegionDownloader.this.cachedRegions = regions;
                listener.onCachedRegionsChanged(regions);
            }
        };
        single.l(observer);
        disposables.c((d.b.r.b_2) observer);
    }

    @Override
    public void filterRegions2(final String query) {
        if (cachedRegions == null) {
            listener.onCachedRegionsChanged(null);
            return;
        }
        if (TextUtils.isEmpty(query)) {
            listener.onCachedRegionsChanged(cachedRegions);
            return;
        }
        n single = f_2.j(cachedRegions)
                .f(new d.b.t.f_2<Region>() {
                    @Override
                    public boolean a(Region region) throws Exception {
                        String name;
                        if (LocaleUtils.isRussianLocale()) {
                            name = region.getNameRu();
                        } else {
                            name = region.getNameEn();
                        }
                        return name.toLowerCase().contains(query.toLowerCase());
                    }
                })
                .t();
        b_2<List<Region>> observer = new b_2<List<Region>>() {
            @Override
            public void b(Throwable e) {
                listener.onError(e.getLocalizedMessage());
            }

            @Override
            public void j(List<Region> regions) {
                listener.onCachedRegionsChanged(regions);
            }
        };
        single.l(observer);
        disposables.c((d.b.r.b_2) observer);
    }

    @Override
    public void cancelDownload() {
        if (offlineRegion != null) {
            // inactive download state
            offlineRegion.i(0);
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
            downloader.offlineRegion = offlineRegion;
            // active download state
            downloader.offlineRegion.i(1);
            // Monitor the download progress
            downloader.offlineRegion.j(new RegionObserver(this));
        }

        @Override
        public void onError(String error) {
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
                callback.downloader.listener.onStatusChanged(status);

                // Check if the download has completed
                if (status.c()) {
                    Log.d(callback.downloader.tag, "Region downloaded successfully.");
                    callback.downloader.releaseRegion();
                }
            }

            @Override
            public void onError(OfflineRegionError error) {
                if (!errorReported) {
                    if ("REASON_CONNECTION".equals(error.b())) {
                        callback.downloader.listener.onError(callback.context.getString(R.string.maps_error_no_internet));
                    } else {
                        callback.downloader.listener.onError(error.a());
                    }
                    errorReported = true;
                }
            }

            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
                callback.downloader.listener.showError();
            }
        }
    }
}
