/*
 * Deletes the given paths on AsyncTask's background thread and reports one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev674155.app689954;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and answers on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. Zero paths
            // yield true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
