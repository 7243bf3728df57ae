/*
 * Empty presenter base that inherits subscription disposal from Disposer.
 */
package ru.telvevan.androidclient.maps.view.history;

import ru.telvevan.androidclient.maps.base.Disposer;

public abstract class HistoryPresenterBase extends Disposer {
}
