package com.mivorio.dev619794.app683962;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback, on the main thread, whether it went.
 */
final class DeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
