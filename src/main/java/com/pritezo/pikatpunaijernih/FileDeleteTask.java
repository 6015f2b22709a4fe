/*
 * Deletes files on AsyncTask's background thread and passes the combined result to the listener on
 * the main thread.
 */
package com.pritezo.pikatpunaijernih;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute off the main thread, and hands the outcome to its listener on
 * the main thread: true only when every path was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure, and an empty
            // list gives true. File.delete fails on a folder that still holds files.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener must not be null, as it is called without a check.
        listener.onDeleteResult(success);
    }
}
