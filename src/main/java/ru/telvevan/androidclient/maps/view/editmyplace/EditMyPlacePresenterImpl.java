/*
 * Saves an edited place off the main thread and reports back to the view. savePlace runs the
 * repository update on the io scheduler and delivers the outcome on the Android main thread:
 * onSaved with the same place on success, or onError with the exception message on failure.
 */
package ru.telvevan.androidclient.maps.view.editmyplace;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;

public class EditMyPlacePresenterImpl implements EditMyPlacePresenter {

    private MapDao repository;
    private EditMyPlaceView view;

    public EditMyPlacePresenterImpl(MapDao repository, EditMyPlaceView view) {
        this.repository = repository;
        this.view = view;
    }

    @Override
    public void savePlace(final MyPlace place) {
        // The callable returns true only because an RxJava 2 Single cannot emit null; the value
        // itself is never read.
        Single<Boolean> observable = Single.fromCallable(() -> {
                    repository.updateMyPlace(place);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        observable.subscribe(new DisposableSingleObserver<Boolean>() {

            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }

            @Override
            public void onSuccess(Boolean result) {
                view.onSaved(place);
            }
        });
    }
}
