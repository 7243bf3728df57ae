package ru.telvevan.androidclient.maps.view.editmyplace;

import d.b.n;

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
        // The callable returns true only so that the stream has a value to emit. An exception
        // thrown by updateMyPlace ends up in view.onError instead of onSaved.
        n<Boolean> observable = n.g(() -> {
                    repository.updateMyPlace(place);
                    return true;
                })
                .k(d.b.x.a.b())
                .i(d.b.q.b.a.a());

        observable.a(new d.b.v.b_2<Boolean>() {

            @Override
            public void b(Throwable e) {
                view.onError(e.getMessage());
            }

            @Override
            public void j(Boolean result) {
                // The place passed to savePlace is handed back unchanged.
                view.onSaved(place);
            }
        });
    }
}
