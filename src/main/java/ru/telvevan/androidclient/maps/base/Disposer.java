/*
 * Holds a CompositeDisposable for subclasses; dispose() disposes it, prints any exception thrown,
 * then sets the field to null.
 */
package ru.telvevan.androidclient.maps.base;

public abstract class Disposer {

    protected io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public void dispose() {

        try {
            disposables.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        disposables = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
