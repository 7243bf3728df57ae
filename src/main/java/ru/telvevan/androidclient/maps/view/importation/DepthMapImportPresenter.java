package ru.telvevan.androidclient.maps.view.importation;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.f_2;

import d.b.j_2;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.db.depthmap.DepthMap;
import ru.telvevan.androidclient.maps.repository.dto.PlacesResponse;
import ru.telvevan.androidclient.maps.repository.dto.Session;
import ru.telvevan.androidclient.maps.util.FileUtils;
import ru.telvevan.androidclient.maps.util.MapArchive;
import ru.telvevan.praktik.R;

/**
 * Imports a shared file into the repository. Tar archives are handled as a directory of files;
 * anything else is tried as a depth map first and then as depth map data.
 */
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
        // Must stay the same directory that importDirectory lists and copyMapFile reads from.
        File dataDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
        return Uri.fromFile(new File(dataDir, fileName));
    }


    /**
     * @param context app context
     * @param path    Depth map file Uri
     * @return Depth map
     */
    private Session parseDepthMap(Context context, Uri path) {
        Reader reader = FileUtils.openUriReader(context, path);
        return new f_2().i(reader, Session.class);
    }

    /**
     * @param context app context
     * @param path    Depth map data file Uri
     * @return Depth map data
     */
    private PlacesResponse parseMapData(Context context, Uri path) {
        Reader reader = FileUtils.openUriReader(context, path);
        return new f_2().i(reader, PlacesResponse.class);
    }


    /**
     * Imports file with provided uri.
     * An archive is extracted and imported as a directory, any other file
     * is parsed as a depth map and, if that fails, as depth map data.
     */
    @Override
    public void importFile(Context context, Uri path) {
        try {
            // The IOException caught below can only come from the synchronous calls in this block,
            // not from the lambdas, which run later.
            if (MapArchive.isTarArchive(context, path)) {
                importDirectory(context, path);
            } else {
                // loadDepthMap both parses and stores the session, so the DepthMap wraps a session
                // that already carries its stored id.
                final d.b.n<DepthMap> map = d.b.n
                        .g(() -> new DepthMap(loadDepthMap(context, path)))
                        .k(d.b.x.a.b())
                        .i(d.b.q.b.a.a());

                final d.b.v.b_2<DepthMap> importDisposable = new d.b.v.b_2<DepthMap>() {
                    @Override
                    public void b(Throwable throwable) {
                        throwable.printStackTrace();
                        // The same Uri is retried as depth map data. That path reports its own
                        // error, so nothing reaches the view from this handler directly.
                        importMapData(context, path);
                    }

                    @Override
                    public void j(DepthMap depthMap) {
                        view.onDepthMapImported(depthMap);
                    }
                };

                map.l(importDisposable);
                disposables.c(importDisposable);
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
    public Session loadDepthMap(Context context, Uri path) {
        Session session = parseDepthMap(context, path);
        // The id returned by the insert is written back so that callers can open the stored map.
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
        final d.b.n<PlacesResponse> map = d.b.n
                .g(() -> parseMapData(context, path))
                .k(d.b.x.a.b())
                .h(response -> {
                    // Points are stored before the view hears of success. The response passes
                    // through unchanged.
                    repository.insertDepthPoints(response.getPlaces());
                    return response;
                })
                .i(d.b.q.b.a.a());

        final d.b.v.b_2<PlacesResponse> importMapDisposable = new d.b.v.b_2<PlacesResponse>() {
            @Override
            public void b(Throwable throwable) {
                // A failure in either parsing or inserting ends here with the same generic import
                // error.
                view.onError(context.getString(R.string.depth_map_import_error));
            }

            @Override
            public void j(PlacesResponse response) {
                view.onNavigateToMyPlaces();
            }
        };

        map.l(importMapDisposable);
        disposables.c(importMapDisposable);
    }

    /**
     * Hands the named file to FileUtils.moveFile, from map_data up to the BNSCAP root, keeping its
     * name.
     */
    public void copyMapFile(String mapFile) throws IOException {
        File dataDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
        File importMapFile = new File(dataDir, mapFile);
        File outputFile = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), mapFile);
        FileUtils.moveFile(importMapFile, outputFile);
    }

    public void importDirectory(Context context, Uri path) {
        final d.b.n<List<Session>> map = d.b.n
                .g(() -> {
                    MapArchive.extractArchive(context, path);
                    File dataDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
                    // If extraction left no map_data directory, an empty array flows on instead of
                    // a null one.
                    if (dataDir.isDirectory()) {
                        return dataDir.list();
                    }
                    return new String[0];
                })
                .e(j_2::k)
                .f(filter -> filter.contains(".bnscap") || filter.contains(".pts"))
                .p(name -> {
                    Session session = new Session();
                    // .bnscap files are only moved and yield a blank Session. Only .pts files are
                    // parsed and stored.
                    if (name.contains(".bnscap")) {
                        copyMapFile(name);
                    } else if (name.contains(".pts")) {
                        session = loadDepthMap(context, getMapDataUri(name));
                    }
                    return session;
                })
                .s(throwable -> j_2.e())
                .f(session -> session != null && session.getParentSessionId() == null && session.getSessionId() != null)
                .z()
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a())
                .d(MapArchive::clearMapData);

        final d.b.v.b_2<List<Session>> importMapDisposable = new d.b.v.b_2<List<Session>>() {
            @Override
            public void b(Throwable throwable) {
                throwable.printStackTrace();
                view.onError(context.getString(R.string.depth_map_import_error));
            }

            @Override
            public void j(List<Session> sessions) {
                // Only the first surviving session is opened. With two top-level .pts files, the
                // one that dataDir.list() returned first wins, and File.list gives no fixed order.
                if (!sessions.isEmpty()) {
                    view.onDepthMapImported(new DepthMap(sessions.get(0)));
                } else {
                    view.onError(context.getString(R.string.depth_map_import_error));
                }
            }
        };

        map.l(importMapDisposable);
        disposables.c(importMapDisposable);
    }
}
