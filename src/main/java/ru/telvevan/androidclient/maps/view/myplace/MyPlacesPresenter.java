/*
 * Each public method starts one RxJava chain: the work runs on the io scheduler and the result
 * comes back on the Android main thread, so view callbacks may touch the UI. loadPlaces and
 * searchPlaces both end in onPlacesLoaded, so a view cannot tell a search result from a full load.
 * addPlace ends in onPlaceAdded and deletePlace in onPlaceRemoved, and both share methods go
 * through shareFile to onFileReady. Any failure in these chains goes to onError.
 */
package ru.telvevan.androidclient.maps.view.myplace;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;
import ru.telvevan.androidclient.maps.repository.dto.Converters;
import ru.telvevan.androidclient.maps.repository.dto.PlacesResponse;
import ru.telvevan.androidclient.maps.util.FileUtils;

/**
 * Runs repository and file work through the Rx chains and reports each outcome to the view. An
 * error is passed on only as the throwable's message.
 */
public class MyPlacesPresenter {

    /**
     * Tag for the debug log of shared JSON.
     */
    private final String TAG = MyPlacesPresenter.class.getSimpleName();

    /**
     * getAllMyPlaces and findMyPlaces already return Singles; insert and delete calls are wrapped
     * in fromCallable here.
     */
    private MapDao repository;
    private MyPlacesView view;

    public MyPlacesPresenter(MapDao repository, MyPlacesView view) {
        this.repository = repository;
        this.view = view;
    }

    /**
     * Converts places to JSON, writes it to fileName through FileUtils, and returns a FileProvider
     * Uri for it. The authority "ru.telvevan.praktik" must match the provider the app declares.
     */
    private void shareFile(final Context context, final List<MyPlace> places, final String fileName) {
        // fromCallable emits the Uri once and then completes, so onNext runs a single time; an
        // exception thrown in call goes to onError instead.
        io.reactivex.Flowable.fromCallable(new Callable<Uri>() {
            @Override
            public Uri call() throws Exception {
                PlacesResponse response = Converters.toPlacesResponse(places);

                Gson gson = new Gson();
                String json = gson.toJson(response);
                // Logs the whole JSON at debug level.
                Log.d(TAG, json);

                // Only the two fixed names from sharePlace and sharePlaces are passed, so repeated
                // shares reuse those names.
                File file = FileUtils.createFileInFilesDir(context, fileName, json);
                return FileProvider.getUriForFile(context, "ru.telvevan.praktik", file);
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.subscribers.DisposableSubscriber<Uri>() {
                    @Override
                    public void onComplete() {
                        // no action
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.onError(e.getMessage());
                    }

                    @Override
                    public void onNext(Uri uri) {
                        view.onFileReady(uri);
                    }
                });
    }

    /**
     * Stores the place through insertMyPlace. On success, the same place object is passed to
     * onPlaceAdded.
     */
    public void addPlace(final MyPlace place) {
        // The insert runs on subscribe; a Boolean is emitted because RxJava 2 does not allow a
        // Single to emit null.
        io.reactivex.Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                repository.insertMyPlace(place);
                // The value means only success; an exception from insertMyPlace goes to onError
                // instead.
                return true;
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        view.onError(e.getMessage());
                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        view.onPlaceAdded(place);
                    }
                });
    }

    public void sharePlace(Context context, final MyPlace place) {
        // Wrapping the one place lets it go through the same conversion as a full list.
        List<MyPlace> placeAsList = Collections.singletonList(place);
        // Single-place shares are written to this file name.
        shareFile(context, placeAsList, "My_place_file.plc");
    }

    public void sharePlaces(Context context, List<MyPlace> places) {
        // List shares use a name of their own.
        shareFile(context, places, "Places_file.plc");
    }

    public void deletePlace(final MyPlace place) {
        // Same pattern as addPlace; success is reported through onPlaceRemoved on the main thread.
        io.reactivex.Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                repository.deleteMyPlace(place);
                return true;
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableSingleObserver<Boolean>() {
                    @Override
                    public void onError(Throwable throwable) {
                        view.onError(throwable.getMessage());
                    }

                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        view.onPlaceRemoved(place);
                    }
                });
    }

    public void loadPlaces() {
        // The Single emits the full list once, which is handed to onPlacesLoaded.
        repository.getAllMyPlaces()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableSingleObserver<List<MyPlace>>() {
                    @Override
                    public void onError(Throwable e) {
                        view.onError(e.getMessage());
                    }

                    @Override
                    public void onSuccess(List<MyPlace> places) {
                        view.onPlacesLoaded(places);
                    }
                });
    }

    public void searchPlaces(String query) {
        // The query is passed unchanged, including the empty string sent when search collapses.
        repository.findMyPlaces(query)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableSingleObserver<List<MyPlace>>() {
                    @Override
                    public void onError(Throwable e) {
                        view.onError(e.getMessage());
                    }

                    @Override
                    public void onSuccess(List<MyPlace> places) {
                        view.onPlacesLoaded(places);
                    }
                });
    }
}
