package ru.telvevan.androidclient.maps.view.maplayers;

import android.util.Pair;

import d.b.f_2;
import d.b.j_2;

import java.util.List;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.db.depthmap.DepthMap;

/**
 * Runs repository work for the layer list screen and reports each result to MapLayersView.
 */
public class MapLayersPresenterImpl extends MapLayersPresenter {

    private MapDao repository;
    private MapLayersView view;

    public MapLayersPresenterImpl(MapDao repository, MapLayersView view) {
        this.repository = repository;
        this.view = view;
    }

    public void deleteDepthMap(DepthMap depthMap) {
        final d.b.n<Boolean> map = d.b.n
                .g(() -> {
                    repository.deleteDepthMap(depthMap);
                    return true;
                })
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        final d.b.v.b_2<Boolean> deleteDepthMapDisposable = new d.b.v.b_2<Boolean>() {
            @Override
            public void b(Throwable throwable) {
                // Throwable.getMessage can return null, so the view may receive a null reason.
                view.onError(throwable.getMessage());
            }

            @Override
            public void j(Boolean update) {
                // The same instance that was passed in is reported back, so the adapter can find
                // and remove it.
                view.onDepthMapDeleted(depthMap);
            }
        };

        map.l(deleteDepthMapDisposable);
        disposables.c(deleteDepthMapDisposable);
    }

    public void updateDepthMap(DepthMap depthMap) {
        final d.b.n<Boolean> map = d.b.n
                .g(() -> {
                    repository.updateDepthMap(depthMap);
                    return true;
                })
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        final d.b.v.b_2<Boolean> updateDepthMapDisposable = new d.b.v.b_2<Boolean>() {
            @Override
            public void b(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void j(Boolean update) {
                view.onDepthMapUpdated(depthMap);
            }
        };

        map.l(updateDepthMapDisposable);
        disposables.c(updateDepthMapDisposable);
    }

    /**
     * The handler that calls renderSession is the only place where the caller's thumbnail queue
     * moves on.
     */
    public void generateIsolines(Pair<DepthMap, List<DepthPoint>> session) {
        // Emits one contour result per level, 0 to 15 inclusive
        final f_2<ContourResult> flow = f_2
                .d(e -> {
                    // With an empty point list no contour results are produced, so renderSession
                    // follows with nothing drawn.
                    if (!session.second.isEmpty()) {
                        ru.telvevan.androidclient.maps.contour.DepthMap depthMapForContour = new ru.telvevan.androidclient.maps.contour.DepthMap(session.second);
                        for (int level = 0; level <= 15; level++) {
                            // Each result is tagged with its own level, and drawIsolines uses that
                            // level to pick the colour.
                            ContourResult result = depthMapForContour.buildTile(level, 15);
                            result.setLevel(level);
                            e.c(result);
                        }
                    }
                    e.a();
                }, d.b.a.BUFFER)
                .r(d.b.x.a.a())
                .k(d.b.q.b.a.a());

        final d.b.y.a<ContourResult> isolinesDisposable = new d.b.y.a<ContourResult>() {
            @Override
            public void a() {
                view.renderSession(session);
            }

            @Override
            public void b(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void c(ContourResult resultn) {
                view.drawIsolines(resultn);
            }
        };

        flow.s(isolinesDisposable);
        disposables.c(isolinesDisposable);
    }

    void loadSessions(String sessionId) {
        // Each depth map found is paired with the points stored under its id. The view gets the
        // whole list at once, or an empty list if none are found.
        final d.b.n<List<Pair<DepthMap, List<DepthPoint>>>> map = repository
                .findDepthMapsBySession(sessionId)
                .k(d.b.x.a.b())
                .e(j_2::m)
                .p(depthMap -> new Pair<>(depthMap, repository.getDepthPoints(depthMap.getId())))
                .z()
                .i(d.b.q.b.a.a());

        final d.b.v.b_2<List<Pair<DepthMap, List<DepthPoint>>>> sessionsDisposable = new d.b.v.b_2<List<Pair<DepthMap, List<DepthPoint>>>>() {
            @Override
            public void b(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void j(List<Pair<DepthMap, List<DepthPoint>>> sessions) {
                view.showSessions(sessions);
            }
        };

        map.l(sessionsDisposable);
        disposables.c(sessionsDisposable);
    }
}
