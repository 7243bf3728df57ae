/*
 * Base for presenters that import a file Uri, with Disposer's subscription tracking.
 */
package ru.telvevan.androidclient.maps.view.importation;

import android.content.Context;
import android.net.Uri;

import ru.telvevan.androidclient.maps.base.Disposer;

public abstract class ImportPresenter extends Disposer {

    abstract void importFile(Context context, Uri uri);
}
