package ru.telvevan.androidclient.maps.view.editmyplace;

import ru.telvevan.androidclient.maps.repository.place.MyPlace;

/**
 * Saves edits made on the edit-place screen and reports the outcome through EditMyPlaceView.
 */
public interface EditMyPlacePresenter {

    /**
     * Saves changes of the given place to the repository
     * @param myPlace {@link MyPlace} to update
     */
    void savePlace(MyPlace myPlace);
}
