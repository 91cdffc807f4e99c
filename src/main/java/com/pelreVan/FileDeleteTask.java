/*
 * Runs as an AsyncTask: doInBackground deletes every path given to execute, and onPostExecute
 * passes one combined result to the listener on the main thread.
 */
package com.pelreVan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread. A file that is
 * already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty list reports success. A file that exists but can't be deleted
        // makes the result false, yet the loop still tries the rest.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With a null listener the result is simply dropped.
        if (listener != null) listener.onDeleteResult(deleted);
    }
}
