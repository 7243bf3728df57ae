/*
 * Callbacks through which DepthMapPresenter delivers a depth map list or an error message.
 */
package ru.telvevan.androidclient.maps.view.selectdepthmap;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;

public interface DepthMapsView {
    void showDepthMaps(List<DepthMap> depthMaps);
    void onError(String message);
}
