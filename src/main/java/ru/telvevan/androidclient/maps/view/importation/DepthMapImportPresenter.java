/*
 * Imports a file opened from outside the app into the map repository and reports the outcome to an
 * ImportView. importFile picks the route. A tar archive goes to importDirectory, which extracts it
 * into a map_data folder under the public BNSCAP directory, moves .bnscap entries up one level and
 * stores each .pts entry as a Session. Any other file is read first as Session JSON and, if that
 * fails, as PlacesResponse JSON whose places are stored. Parsing and database writes run on the
 * RxJava io scheduler, and results reach the view on the main thread. Each subscription is added
 * to the inherited disposables so it can be cancelled.
 */
package ru.telvevan.androidclient.maps.view.importation;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.dto.PlacesResponse;
import ru.telvevan.androidclient.maps.repository.dto.Session;
import ru.telvevan.androidclient.maps.util.FileUtils;
import ru.telvevan.androidclient.maps.util.MapArchive;
import ru.telvevan.praktik.R;

public class DepthMapImportPresenter extends ImportPresenter {

    private MapDao repository;
    private ImportView view;

    public DepthMapImportPresenter(MapDao repository, ImportView view) {
        this.repository = repository;
        this.view = view;
    }

    /**
     * @param fileName Depth map data file name
     * @return Depth map data file name Uri
     */
    private Uri getMapDataUri(String fileName) {
        // Extracted files are looked up in BNSCAP/map_data on public storage, the same folder
        // importDirectory lists after extraction.
        File dataDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
        return Uri.fromFile(new File(dataDir, fileName));
    }


    /**
     * @param context app context
     * @param path    Depth map file Uri
     * @return Depth map
     */
    private Session parseDepthMap(Context context, Uri path) throws IOException {
        try (Reader reader = FileUtils.openUriReader(context, path)) {
            // The reader is closed by try-with-resources even when Gson throws while mapping the
            // JSON onto Session.
            return new Gson().fromJson(reader, Session.class);
        }
    }

    /**
     * @param context app context
     * @param path    Depth map data file Uri
     * @return Depth map data
     */
    private PlacesResponse parseMapData(Context context, Uri path) throws IOException {
        try (Reader reader = FileUtils.openUriReader(context, path)) {
            return new Gson().fromJson(reader, PlacesResponse.class);
        }
    }


    /**
     * Imports file with provided uri.
     * An archive is extracted and imported as a directory, any other file
     * is parsed as a depth map and, if that fails, as depth map data.
     */
    @Override
    public void importFile(Context context, Uri path) {
        try {
            // Archives are handled entirely by importDirectory; every other file goes through the
            // two-step JSON fallback below.
            if (MapArchive.isTarArchive(context, path)) {
                importDirectory(context, path);
            } else {
                // loadDepthMap's parse and insert, and the DepthMap wrapping, all run on the io
                // scheduler; the observer below runs on the main thread.
                final io.reactivex.Single<DepthMap> map = io.reactivex.Single
                        .fromCallable(() -> new DepthMap(loadDepthMap(context, path)))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

                final io.reactivex.observers.DisposableSingleObserver<DepthMap> importDisposable = new io.reactivex.observers.DisposableSingleObserver<DepthMap>() {
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        // Any failure to read or store the file as a Session, a parse error
                        // included, sends the same Uri to importMapData. The view sees an error
                        // only if that second attempt also fails.
                        importMapData(context, path);
                    }

                    @Override
                    public void onSuccess(DepthMap depthMap) {
                        view.onDepthMapImported(depthMap);
                    }
                };

                // Subscribing starts the work; registering the observer in the inherited
                // disposables lets the presenter cancel it later.
                map.subscribeWith(importDisposable);
                disposables.add(importDisposable);
            }
        } catch (IOException e) {
            e.printStackTrace();
            view.onError(context.getString(R.string.depth_map_import_error));
        }
    }

    /**
     * Imports only Depth map JSON data.
     *
     * @param context app context
     * @param path    Depth map file Uri
     * @return imported Depth map data
     */
    public Session loadDepthMap(Context context, Uri path) throws IOException {
        // Blocks on file reading and the database insert, so both callers here run it inside
        // io-scheduler steps.
        Session session = parseDepthMap(context, path);
        // The id returned by insertMapData is written back onto the same Session, so the caller
        // gets an object that carries its stored id.
        session.setId(repository.insertMapData(session));
        return session;
    }

    /**
     * Imports Depth map data JSON.
     *
     * @param context app context
     * @param path    Depth map data file Uri
     */
    public void importMapData(Context context, Uri path) {
        // Unlike the first attempt in importFile, a failure here is final and goes straight to the
        // view.
        final io.reactivex.Single<PlacesResponse> map = io.reactivex.Single
                .fromCallable(() -> parseMapData(context, path))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(response -> {
                    // Runs on the io thread; only the places list is stored, and the response is
                    // passed on unchanged so the Single still emits a value.
                    repository.insertMyPlaces(response.getPlaces());
                    return response;
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        final io.reactivex.observers.DisposableSingleObserver<PlacesResponse> importMapDisposable = new io.reactivex.observers.DisposableSingleObserver<PlacesResponse>() {
            @Override
            public void onError(Throwable throwable) {
                view.onError(context.getString(R.string.depth_map_import_error));
            }

            @Override
            public void onSuccess(PlacesResponse response) {
                // Places data opens the saved-places screen rather than a depth map.
                view.onNavigateToMyPlaces();
            }
        };

        map.subscribeWith(importMapDisposable);
        disposables.add(importMapDisposable);
    }

    /**
     * Moves, not copies, the named file from map_data into BNSCAP itself: for example,
     * BNSCAP/map_data/a.bnscap becomes BNSCAP/a.bnscap.
     */
    public void copyMapFile(String mapFile) throws IOException {
        File dataDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
        File importMapFile = new File(dataDir, mapFile);
        File outputFile = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), mapFile);
        FileUtils.moveFile(importMapFile, outputFile);
    }

    public void importDirectory(Context context, Uri path) {
        // Extraction, listing and each per-entry step run in order on the io scheduler. A failure
        // anywhere before the session filter is replaced by an empty completion, so toList still
        // emits whatever sessions were produced before it.
        final io.reactivex.Single<List<Session>> map = io.reactivex.Single
                .fromCallable(() -> {
                    MapArchive.extractArchive(context, path);
                    File dataDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
                    // With no map_data folder after extraction, the empty array gives an empty
                    // list, and the view gets the import error.
                    if (dataDir.isDirectory()) {
                        return dataDir.list();
                    }
                    return new String[0];
                })
                .flatMapObservable(Observable::fromArray)
                .filter(name -> name.contains(".bnscap") || name.contains(".pts"))
                .map(name -> {
                    // Names are matched by substring, so b.pts.txt is also taken, and a name
                    // containing .bnscap is moved even if it also contains .pts. A .bnscap entry
                    // yields a blank Session, which survives the filter below only if it has a
                    // session id and no parent session id.
                    Session session = new Session();
                    if (name.contains(".bnscap")) {
                        copyMapFile(name);
                    } else if (name.contains(".pts")) {
                        // The .pts entry is inserted here, before the filter, so every parsed
                        // session is stored even if it is not opened. For example, with a.bnscap,
                        // b.pts and notes.txt, notes.txt is dropped, a.bnscap is moved, and b.pts
                        // is stored and opened if it passes the filter.
                        session = loadDepthMap(context, getMapDataUri(name));
                    }
                    return session;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.empty())
                .filter(session -> session != null && session.getParentSessionId() == null && session.getSessionId() != null)
                .toList()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(MapArchive::clearMapData);

        // doFinally runs clearMapData after this observer's callback returns or when the
        // subscription is disposed, so extracted files are cleared after success and failure
        // alike.
        final io.reactivex.observers.DisposableSingleObserver<List<Session>> importMapDisposable = new io.reactivex.observers.DisposableSingleObserver<List<Session>>() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                view.onError(context.getString(R.string.depth_map_import_error));
            }

            @Override
            public void onSuccess(List<Session> sessions) {
                // Only the first remaining session is opened. An empty list, including one left by
                // a swallowed error, is reported as an import failure.
                if (!sessions.isEmpty()) {
                    view.onDepthMapImported(new DepthMap(sessions.get(0)));
                } else {
                    view.onError(context.getString(R.string.depth_map_import_error));
                }
            }
        };

        map.subscribeWith(importMapDisposable);
        disposables.add(importMapDisposable);
    }
}
