/*
 * Loads depth maps from a MapDao, either all of them or those matching a name query, and passes
 * the list or the error message to a DepthMapsView. Each query runs on the RxJava io scheduler and
 * is delivered on the Android main thread, and every subscription is kept in one
 * CompositeDisposable so dispose can cancel whatever is still pending.
 */
package ru.telvevan.androidclient.maps.view.selectdepthmap;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;

public class DepthMapPresenter {

    private MapDao repository;
    private DepthMapsView view;
    private CompositeDisposable disposables;

    public DepthMapPresenter(MapDao repository, DepthMapsView view) {
        this.repository = repository;
        this.view = view;
        this.disposables = new CompositeDisposable();
    }

    public void loadDepthMaps(){
        Single<List<DepthMap>> call = repository.getAllDepthMaps()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        io.reactivex.observers.DisposableSingleObserver<List<DepthMap>> result = new io.reactivex.observers.DisposableSingleObserver<List<DepthMap>>() {
            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }

            @Override
            public void onSuccess(List<DepthMap> depthMaps) {
                view.showDepthMaps(depthMaps);
            }
        };
        call.subscribeWith(result);
        // Added after subscribing; once dispose has run, the composite disposes any newly added
        // observer at once, so no result reaches the view.
        disposables.add(result);
    }

    public void dispose() {
        // Call when the screen is destroyed; queries started after this deliver nothing.
        disposables.dispose();
    }

    public void searchDepthMaps(String query) {
        Single<List<DepthMap>> call = repository.findDepthMapsByName(query)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        io.reactivex.observers.DisposableSingleObserver<List<DepthMap>> result = new io.reactivex.observers.DisposableSingleObserver<List<DepthMap>>() {
            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }

            @Override
            public void onSuccess(List<DepthMap> depthMaps) {
                view.showDepthMaps(depthMaps);
            }
        };
        call.subscribeWith(result);
        disposables.add(result);
    }
}
