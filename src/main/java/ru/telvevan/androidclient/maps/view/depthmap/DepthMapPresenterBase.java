/*
 * Empty base linking the depth-map presenter to Disposer, which supplies its disposables field.
 */
package ru.telvevan.androidclient.maps.view.depthmap;

import ru.telvevan.androidclient.maps.base.Disposer;

public abstract class DepthMapPresenterBase extends Disposer {
}
