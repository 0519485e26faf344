/*
 * Runs File.delete for the first given path on a worker thread and hands the boolean result to the
 * callback on the main thread.
 */
package com.BrideFen;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its callback whether the file is gone. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // delete() also answers false when no file existed at the path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
