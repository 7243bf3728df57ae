/*
 * Common presenter base; subclasses inherit everything from Disposer unchanged.
 */
package ru.telvevan.androidclient.maps.presenter;

import ru.telvevan.androidclient.maps.base.Disposer;

public abstract class BasePresenter extends Disposer {
    public BasePresenter() {
        super();
    }
}
