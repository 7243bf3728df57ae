package ru.telvevan.androidclient.maps.view.editmyplace;

import ru.telvevan.androidclient.maps.repository.place.MyPlace;

/**
 * Receives the outcome of a save started by EditMyPlacePresenter.
 */
public interface EditMyPlaceView {

    /**
     * Called when MyPlace successfully saved to repository
     */
    void onSaved(MyPlace place);

    /**
     * Called when error occurred during save operation
     * @param message describes error
     */
    void onError(String message);
}
