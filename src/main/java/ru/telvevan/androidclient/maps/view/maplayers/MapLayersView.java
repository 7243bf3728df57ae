/*
 * Callbacks from the layer presenter: contours for a layer arrive level by level through
 * drawIsolines, followed by one renderSession; the rest report loading, edits, deletes and errors.
 */
package ru.telvevan.androidclient.maps.view.maplayers;

import android.util.Pair;

import java.util.List;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;

public interface MapLayersView {

    void renderSession(Pair<DepthMap, List<DepthPoint>> session);

    void drawIsolines(ContourResult result);

    void onDepthMapDeleted(DepthMap depthMap);

    void onDepthMapUpdated(DepthMap depthMap);

    void onError(String reason);

    void showSessions(List<Pair<DepthMap, List<DepthPoint>>> pairs);
}
