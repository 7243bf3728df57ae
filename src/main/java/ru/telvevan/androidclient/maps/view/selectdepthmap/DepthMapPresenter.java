package ru.telvevan.androidclient.maps.view.selectdepthmap;

import d.b.n;
import d.b.r.a;

import java.util.List;

import ru.telvevan.androidclient.maps.repository.MapDao;
import ru.telvevan.androidclient.maps.repository.depthmap.DepthMap;

/**
 * Loads or searches depth maps through MapDao and passes the results, or the error messages, to
 * the view.
 */
public class DepthMapPresenter {

    private MapDao repository;
    private DepthMapsView view;
    private a disposables;

    public DepthMapPresenter(MapDao repository, DepthMapsView view) {
        this.repository = repository;
        this.view = view;
        // One collection per presenter. Each load and search registers its subscriber here, and
        // dispose acts on all of them.
        this.disposables = new a();
    }

    public void loadDepthMaps(){
        n<List<DepthMap>> call = repository.r()
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        d.b.v.b_2<List<DepthMap>> result = new d.b.v.b_2<List<DepthMap>>() {
            @Override
            public void b(Throwable e) {
                // Only the message is passed on, and it is null for exceptions created without
                // one.
                view.onError(e.getMessage());
            }

            @Override
            public void j(List<DepthMap> depthMaps) {
                view.showDepthMaps(depthMaps);
            }
        };
        call.l(result);
        disposables.c(result);
    }

    public void dispose() {
        disposables.f();
    }

    public void searchDepthMaps(String query) {
        n<List<DepthMap>> call = repository.n(query)
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        d.b.v.b_2<List<DepthMap>> result = new d.b.v.b_2<List<DepthMap>>() {
            @Override
            public void b(Throwable e) {
                view.onError(e.getMessage());
            }

            @Override
            public void j(List<DepthMap> depthMaps) {
                view.showDepthMaps(depthMaps);
            }
        };
        call.l(result);
        disposables.c(result);
    }
}
