/*
 * Abstract layer-presenter base that adds only Disposer's subscription tracking.
 */
package ru.telvevan.androidclient.maps.view.maplayers;

import ru.telvevan.androidclient.maps.base.Disposer;

public abstract class MapLayersPresenter extends Disposer {

}
