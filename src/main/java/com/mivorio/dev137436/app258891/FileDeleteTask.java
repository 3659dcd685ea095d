package com.mivorio.dev137436.app258891;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether all of
 * them are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onComplete(boolean isDeleted);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onComplete(deleted);
    }
}
