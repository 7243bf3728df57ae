package ru.telvevan.androidclient.maps.view.history;

import android.net.Uri;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;

/**
 * Implemented by HistoryActivity. The onError message comes from Throwable.getMessage and may be
 * null. The activity hides its progress bar in onItemDeleted, onItemUpdated and onError.
 */
public interface HistoryView {

    /**
     * Opens system share file dialog with provided uri
     * @param fileUri uri of file that needs to shared
     */
    void shareFile(Uri fileUri);

    /**
     * Called when DepthMap removed from repository
     * @param item that was removed
     */
    void onItemDeleted(DepthMap item);

    /**
     * Called when depth map updated
     * @param item map has been updated
     */
    void onItemUpdated(DepthMap item);

    /**
     * Called when {@link List} of {@link DepthMap} entities loaded from repository
     * @param items for binding to view
     */
    void onHistoryLoaded(List<DepthMap> items);

    /**
     * Called when an operation on the repository fails
     * @param message describes error
     */
    void onError(String message);
}
