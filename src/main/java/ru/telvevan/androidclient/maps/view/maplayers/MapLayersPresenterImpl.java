/*
 * Runs the layer screen's background work and reports results to a MapLayersView on the main
 * thread. loadSessions fetches every depth map of a session, each paired with its depth points.
 * generateIsolines turns one map's points into contour results on the computation scheduler.
 * deleteDepthMap and updateDepthMap write one map through the repository on the io scheduler.
 * Every subscription is added to the inherited disposables, so disposing the presenter stops
 * pending callbacks.
 */
package ru.telvevan.androidclient.maps.view.maplayers;

import android.util.Pair;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.List;

import ru.telvevan.androidclient.maps.contour.ContourResult;
import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;

public class MapLayersPresenterImpl extends MapLayersPresenter {

    private MapDao repository;
    private MapLayersView view;

    public MapLayersPresenterImpl(MapDao repository, MapLayersView view) {
        this.repository = repository;
        this.view = view;
    }

    public void deleteDepthMap(DepthMap depthMap) {
        final Single<Boolean> map = Single
                .fromCallable(() -> {
                    // The repository call is blocking, so it runs inside a callable on the io
                    // scheduler; true exists only because a Single must emit a value.
                    repository.deleteDepthMap(depthMap);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        final DisposableSingleObserver<Boolean> deleteDepthMapDisposable = new DisposableSingleObserver<Boolean>() {
            @Override
            public void onError(Throwable throwable) {
                // Only the exception's message reaches the view; it may be null.
                view.onError(throwable.getMessage());
            }

            @Override
            public void onSuccess(Boolean update) {
                // The view gets back the same DepthMap instance that was passed in.
                view.onDepthMapDeleted(depthMap);
            }
        };

        map.subscribeWith(deleteDepthMapDisposable);
        disposables.add(deleteDepthMapDisposable);
    }

    public void updateDepthMap(DepthMap depthMap) {
        final Single<Boolean> map = Single
                .fromCallable(() -> {
                    // Saves whatever fields the caller has already changed on depthMap; this
                    // method changes none itself.
                    repository.updateDepthMap(depthMap);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        final DisposableSingleObserver<Boolean> updateDepthMapDisposable = new DisposableSingleObserver<Boolean>() {
            @Override
            public void onError(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void onSuccess(Boolean update) {
                view.onDepthMapUpdated(depthMap);
            }
        };

        map.subscribeWith(updateDepthMapDisposable);
        disposables.add(updateDepthMapDisposable);
    }

    public void generateIsolines(Pair<DepthMap, List<DepthPoint>> session) {
        // Emits one contour result per level, 0 to 15 inclusive
        final Flowable<ContourResult> flow = Flowable
                .<ContourResult>create(e -> {
                    // With no points nothing is emitted, but onComplete still fires, so
                    // renderSession runs for an empty layer too.
                    if (!session.second.isEmpty()) {
                        // This contour builder is a different DepthMap class from the repository
                        // one held in the pair.
                        ru.telvevan.androidclient.maps.contour.DepthMap depthMapForContour = new ru.telvevan.androidclient.maps.contour.DepthMap(session.second);
                        for (int level = 0; level <= 15; level++) {
                            // buildTile receives the current level and 15, the loop's top level;
                            // setLevel stamps the level on the result because drawIsolines colours
                            // by it.
                            ContourResult result = depthMapForContour.buildTile(level, 15);
                            result.setLevel(level);
                            e.onNext(result);
                        }
                    }
                    // Completion follows the last level. BUFFER backpressure queues every result
                    // until the main-thread subscriber takes it, so none are dropped.
                    e.onComplete();
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());

        final DisposableSubscriber<ContourResult> isolinesDisposable = new DisposableSubscriber<ContourResult>() {
            @Override
            public void onComplete() {
                // Called only after every level has been delivered to drawIsolines, so the view
                // sees the finished contours.
                view.renderSession(session);
            }

            @Override
            public void onError(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void onNext(ContourResult result) {
                // Levels arrive one at a time, lowest first, and are drawn as they come.
                view.drawIsolines(result);
            }
        };

        flow.subscribeWith(isolinesDisposable);
        disposables.add(isolinesDisposable);
    }

    void loadSessions(String sessionId) {
        // The repository's single list is flattened so each map can be paired with its points.
        // getDepthPoints is then called once per map on the io thread, and the pairs are
        // regathered in the same order. A session with no maps yields an empty list.
        final Single<List<Pair<DepthMap, List<DepthPoint>>>> map = repository
                .findDepthMapsBySession(sessionId)
                .subscribeOn(Schedulers.io())
                .flatMapObservable(Observable::fromIterable)
                .map(depthMap -> new Pair<>(depthMap, repository.getDepthPoints(depthMap.getId())))
                .toList()
                .observeOn(AndroidSchedulers.mainThread());

        final DisposableSingleObserver<List<Pair<DepthMap, List<DepthPoint>>>> sessionsDisposable = new DisposableSingleObserver<List<Pair<DepthMap, List<DepthPoint>>>>() {
            @Override
            public void onError(Throwable throwable) {
                view.onError(throwable.getMessage());
            }

            @Override
            public void onSuccess(List<Pair<DepthMap, List<DepthPoint>>> sessions) {
                view.showSessions(sessions);
            }
        };

        map.subscribeWith(sessionsDisposable);
        disposables.add(sessionsDisposable);
    }
}
