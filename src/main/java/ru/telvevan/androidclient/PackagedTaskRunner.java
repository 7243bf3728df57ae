/*
 * Runs the first IPackagedTask's run() on an AsyncTask background thread, then its
 * completeOnMainThread() on the UI thread; any other arguments are ignored.
 */
package ru.telvevan.androidclient;

import android.os.AsyncTask;

import ru.telvevan.portableclient.IPackagedTask;

final class PackagedTaskRunner extends AsyncTask<IPackagedTask, Void, IPackagedTask> {

    @Override
    protected IPackagedTask doInBackground(IPackagedTask... iPackagedTasks) {
        iPackagedTasks[0].run();
        return iPackagedTasks[0];
    }

    @Override
    protected void onPostExecute(IPackagedTask result) {
        result.completeOnMainThread();
    }

}
