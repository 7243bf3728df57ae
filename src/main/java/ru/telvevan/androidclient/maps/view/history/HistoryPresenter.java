/*
 * Runs history-list operations (load all, search by name, rename, delete, export, clear) on the io
 * scheduler and reports each outcome to HistoryView on the main thread. Every operation subscribes
 * a DisposableSingleObserver and adds it to the inherited disposables. dispose calls the parent's
 * dispose and then drops the view and repository references, so no operation may be started after
 * it. Export and delete act on the chosen map together with every map that findDepthMapsBySession
 * returns for its session id. The name of the last export is kept in a field so cleanupExport can
 * delete that archive later.
 */
package ru.telvevan.androidclient.maps.view.history;

import android.content.Context;
import android.net.Uri;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.dto.Converters;
import ru.telvevan.androidclient.maps.repository.dto.Session;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.util.FileUtils;
import ru.telvevan.androidclient.maps.util.MapArchive;

/**
 * HistoryPresenter delegates load, update, delete, export and search methods for history recyclerview
 */
public class HistoryPresenter extends HistoryPresenterBase {

    /**
     * Set inside the export pipeline on the io thread and read by cleanupExport. It is null until
     * the first export reaches that step, and it is never reset.
     */
    private String lastExportName;
    private MapDao repository;
    private HistoryView view;

    public HistoryPresenter(MapDao repository, HistoryView view) {
        this.repository = repository;
        this.view = view;
    }

    /**
     * Returns the date of the most recent depth map in the list
     */
    private String findLatestDate(List<DepthMap> maps) {
        // Parses each map's date string with this pattern only to order the maps, then returns the
        // winner's original string unchanged. For example, of two maps from the same day at
        // 10:00:00 and 12:00:00, the 12:00:00 string is returned. Collections.max throws on an
        // empty list; exportItem appends the item before calling this, so the list always has at
        // least one entry.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.getDefault());

        DepthMap latestMap = Collections.max(maps, (m1, m2) -> {
            try {
                Date date1 = simpleDateFormat.parse(m1.getDate());
                Date date2 = simpleDateFormat.parse(m2.getDate());
                return date1.compareTo(date2);
            }
            catch(ParseException pe) {
                pe.printStackTrace();
                return -1;
            }
        });

        return latestMap.getDate();
    }

    @Override
    public void dispose() {
        super.dispose();
        // After this, any callback still arriving or any further call would dereference null
        // fields.
        view = null;
        repository = null;
    }

    public void exportItem(Context context, DepthMap item) {
        // The repository's list is mutated in place: the item is appended so the export always
        // includes it along with the maps from its session.
        Single observable = repository.findDepthMapsBySession(item.getSessionId())

                .flatMapObservable(maps -> {
                    maps.add(item);

                    // The archive name is "<item name>-<latest date string>": an item named Lake
                    // whose group's latest date string is D gives "Lake-D".
                    lastExportName = String.format("%s-%s",
                            item.getName(), findLatestDate(maps));

                    return Observable.fromIterable(maps);
                })

                .map(map -> {
                    // Runs once per map on the io thread, loading that map's depth points by id
                    // into a Session.
                    Session session = new Session(map);
                    session.setPoints(Converters.toPoints(
                            repository.getDepthPoints(map.getId())));

                    return session;
                })

                .toList()
                .map(sessions -> FileUtils.collectExportFiles(context, sessions))
                .map(files -> MapArchive.createArchive(context, files, lastExportName))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        DisposableSingleObserver<Uri> observer = new DisposableSingleObserver<Uri>() {
            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void onSuccess(Uri uri) {
                view.shareFile(uri);
            }
        };
        observable.subscribeWith(observer);
        // Tracking the observer lets dispose cancel an export still in progress.
        disposables.add(observer);
    }

    public void deleteItem(DepthMap item) {
        Single observable = repository.findDepthMapsBySession(item.getSessionId())
                .map(maps -> {
                    maps.add(item);
                    repository.deleteDepthMap(item);
                    return maps;
                })
                .flatMapObservable(Observable::fromIterable)
                .map(map -> FileUtils.deleteExternalFile(map.getFileName()))
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        DisposableSingleObserver<List<Boolean>> observer = new DisposableSingleObserver<List<Boolean>>() {
            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void onSuccess(List<Boolean> result) {
                view.onItemDeleted(item);
            }
        };
        observable.subscribeWith(observer);
        disposables.add(observer);
    }

    /**
     * Called by the activity after the share chooser returns. Before any export it does nothing;
     * afterwards it always targets the most recent archive name.
     */
    void cleanupExport() {
        if (lastExportName != null)
            MapArchive.deleteArchive(lastExportName);
    }

    public void updateItem(DepthMap item) {
        Single<Boolean> observable = Single
                .fromCallable(() -> {
                    // Returns true only because a Single cannot emit null.
                    repository.updateDepthMap(item);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        DisposableSingleObserver<Boolean> observer = new DisposableSingleObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void onSuccess(Boolean result) {
                view.onItemUpdated(item);
            }
        };
        observable.subscribeWith(observer);
        disposables.add(observer);
    }

    /**
     * Clears the depth maps in the repository, then, only after that completes, starts loadAll
     * from the main-thread success callback. A failed clear reports onError and skips the reload.
     */
    public void clearAndReload() {
        Single<Boolean> observable = Single.fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        repository.clearDepthMaps();
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        DisposableSingleObserver<Boolean> observer = new DisposableSingleObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void onSuccess(Boolean result) {
                loadAll();
            }
        };
        observable.subscribeWith(observer);
        disposables.add(observer);
    }

    public void loadAll() {
        // The result list goes to the view as it is; any sorting or filtering is left to the
        // repository query.
        Single<List<DepthMap>> observable = repository.getAllDepthMaps()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        DisposableSingleObserver<List<DepthMap>> observer = new DisposableSingleObserver<List<DepthMap>>() {
            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void onSuccess(List<DepthMap> result) {
                view.onHistoryLoaded(result);
            }
        };
        observable.subscribeWith(observer);
        disposables.add(observer);
    }

    public void search(String query) {
        // The query is passed to the repository unchanged; how names are matched is decided there.
        // Empty queries never reach here, because the activity reloads the full list for them.
        Single<List<DepthMap>> observable = repository.findDepthMapsByName(query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        DisposableSingleObserver<List<DepthMap>> observer = new DisposableSingleObserver<List<DepthMap>>() {
            @Override
            public void onError(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void onSuccess(List<DepthMap> result) {
                view.onHistoryLoaded(result);
            }
        };
        observable.subscribeWith(observer);
        disposables.add(observer);
    }
}
