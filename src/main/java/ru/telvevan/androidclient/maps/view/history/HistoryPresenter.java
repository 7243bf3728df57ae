package ru.telvevan.androidclient.maps.view.history;

import android.content.Context;
import android.net.Uri;

import d.b.j_2;
import d.b.n;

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
     * Name of the most recent export archive, used by cleanupExport. A newer export overwrites it,
     * so only the latest archive gets cleaned up.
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

        // Returns the original getDate string rather than a reformatted one.
        return latestMap.getDate();
    }

    @Override
    public void dispose() {
        super.dispose();
        view = null;
        repository = null;
    }

    /**
     * Gathers every depth map in the item's session plus the item itself, and turns each into a
     * Session with its depth points. Their files are then packed into one archive, and the
     * resulting uri goes to view.shareFile.
     */
    public void exportItem(Context context, DepthMap item) {
        n observable = repository.findDepthMapsBySession(item.getSessionId())

                .e(maps -> {
                    // Adding the item guarantees at least one element for findLatestDate.
                    maps.add(item);

                    // The name is "<item name>-<latest date string>": for example, name "Lake" and
                    // latest date string D give "Lake-D".
                    lastExportName = String.format("%s-%s",
                            item.getName(), findLatestDate(maps));

                    return j_2.m(maps);
                })

                .p(map -> {
                    Session session = new Session(map);
                    // Depth points are loaded separately for each map by its id.
                    session.setPoints(Converters.toPoints(
                            repository.getDepthPoints(map.getId())));

                    return session;
                })

                .z()
                .h(sessions -> FileUtils.collectExportFiles(context, sessions))
                .h(files -> MapArchive.createArchive(context, files, lastExportName))
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        d.b.v.b_2<Uri> observer = new d.b.v.b_2<Uri>() {
            @Override
            public void b(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void j(Uri uri) {
                view.shareFile(uri);
            }
        };
        observable.l(observer);
        // Tracked in disposables together with the presenter's other requests.
        disposables.c((d.b.r.b_2) observer);
    }

    public void deleteItem(DepthMap item) {
        // Only the item's own record is deleted from the repository. The external files of every
        // map in its session are deleted, along with the item's file.
        n observable = repository.findDepthMapsBySession(item.getSessionId())
                .h(maps -> {
                    maps.add(item);
                    // The record is removed before any file is touched. If a file deletion then
                    // fails, the record is already gone and the view gets onError.
                    repository.deleteDepthMap(item);
                    return maps;
                })
                .e(j_2::m)
                .p(map -> FileUtils.deleteExternalFile(map.getFileName()))
                .z()
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        d.b.v.b_2<List<Boolean>> observer = new d.b.v.b_2<List<Boolean>>() {
            @Override
            public void b(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void j(List<Boolean> result) {
                // The per-file results are not inspected; onItemDeleted fires whatever they
                // contain.
                view.onItemDeleted(item);
            }
        };
        observable.l(observer);
        disposables.c((d.b.r.b_2) observer);
    }

    /**
     * Called after the share chooser returns. Does nothing before the first export.
     */
    void cleanupExport() {
        if (lastExportName != null)
            MapArchive.deleteArchive(lastExportName);
    }

    /**
     * Saves a renamed map. onItemUpdated receives the same object that was passed in.
     */
    public void updateItem(DepthMap item) {
        n<Boolean> observable = n
                .g(() -> {
                    repository.updateDepthMap(item);
                    return true;
                })
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        d.b.v.b_2<Boolean> observer = new d.b.v.b_2<Boolean>() {
            @Override
            public void b(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void j(Boolean result) {
                view.onItemUpdated(item);
            }
        };
        observable.l(observer);
        disposables.c((d.b.r.b_2) observer);
    }

    /**
     * Loading starts only after clearDepthMaps completes. If clearing fails, loadAll is not called
     * and the view gets onError.
     */
    public void clearAndReload() {
        n<Boolean> observable = n.g(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        repository.clearDepthMaps();
                        return true;
                    }
                })
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        d.b.v.b_2<Boolean> observer = new d.b.v.b_2<Boolean>() {
            @Override
            public void b(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void j(Boolean result) {
                loadAll();
            }
        };
        observable.l(observer);
        disposables.c((d.b.r.b_2) observer);
    }

    public void loadAll() {
        n<List<DepthMap>> observable = repository.getAllDepthMaps()
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        d.b.v.b_2<List<DepthMap>> observer = new d.b.v.b_2<List<DepthMap>>() {
            @Override
            public void b(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void j(List<DepthMap> result) {
                view.onHistoryLoaded(result);
            }
        };
        observable.l(observer);
        disposables.c((d.b.r.b_2) observer);
    }

    /**
     * Results go through the same onHistoryLoaded callback as a full load and replace the shown
     * list.
     */
    public void search(String query) {
        n<List<DepthMap>> observable = repository.findDepthMapsByName(query)
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        d.b.v.b_2<List<DepthMap>> observer = new d.b.v.b_2<List<DepthMap>>() {
            @Override
            public void b(Throwable e) {
                view.onError(e.getMessage());
            }
            @Override
            public void j(List<DepthMap> result) {
                view.onHistoryLoaded(result);
            }
        };
        observable.l(observer);
        disposables.c((d.b.r.b_2) observer);
    }
}
