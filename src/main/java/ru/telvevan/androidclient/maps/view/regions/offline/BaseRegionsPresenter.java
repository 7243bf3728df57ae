/*
 * Abstract base shared by region presenters; it adds nothing to Disposer.
 */
package ru.telvevan.androidclient.maps.view.regions.offline;

import ru.telvevan.androidclient.maps.base.Disposer;

public abstract class BaseRegionsPresenter extends Disposer {
}
