/*
 * Callbacks an import presenter uses to report each possible outcome to its screen.
 */
package ru.telvevan.androidclient.maps.view.importation;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;

public interface ImportView {

    void onDepthMapImported(DepthMap depthMap);

    void onError(String reason);

    void onNavigateToMyPlaces();
}
