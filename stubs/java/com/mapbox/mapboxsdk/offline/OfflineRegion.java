// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.offline;

/**
 * A region kept by the {@link OfflineManager}. Nothing is fetched: a download that is still active
 * when its turn on the main looper comes is complete, and its observer is told so.
 */
public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private int downloadState = STATE_INACTIVE;
    private long completedResourceCount;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        this.downloadState = state;
        if (state == STATE_ACTIVE) {
            OfflineManager.post(() -> {
                if (downloadState != STATE_ACTIVE) {
                    return;
                }
                // The observer gets a single completed status here. The SDK reports progress many
                // times and calls mapboxTileCountLimitExceeded or onError when a download cannot
                // go on; neither is ever called here.
                completedResourceCount = requiredResourceCount();
                if (observer != null) {
                    observer.onStatusChanged(status());
                }
            });
        }
    }

    public void getStatus(final OfflineRegionStatusCallback callback) {
        final OfflineRegionStatus status = status();
        OfflineManager.post(() -> callback.onStatus(status));
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        OfflineManager.post(() -> {
            manager.remove(this);
            callback.onDelete();
        });
    }

    private OfflineRegionStatus status() {
        return new OfflineRegionStatus(completedResourceCount, requiredResourceCount());
    }

    /**
     * One resource per tile of a tile pyramid.
     */
    private long requiredResourceCount() {
        // The SDK's count also includes the style, sprite and glyph resources, so its totals are
        // larger than these.
        return definition instanceof OfflineTilePyramidRegionDefinition
                ? ((OfflineTilePyramidRegionDefinition) definition).tileCount() : 0;
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
