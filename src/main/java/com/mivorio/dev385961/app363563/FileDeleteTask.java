/*
 * Deletes each given path on the background thread, then reports one flag on the main thread that
 * is false only if some path existed and could not be deleted.
 */
package com.mivorio.dev385961.app363563;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleteFinished(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted, and a failure does not stop the loop,
            // so every path is tried.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleteFinished(deleted);
        }
    }
}
