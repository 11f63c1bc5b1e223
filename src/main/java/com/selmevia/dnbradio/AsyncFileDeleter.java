/*
 * AudioCacheMap's trim creates one per dropped file and executes it with that path. The boolean
 * from File.delete passes through onPostExecute unchanged to the callback.
 */
package com.selmevia.dnbradio;

import android.os.AsyncTask;

import java.io.File;

//deletes a file off the main thread and tells the callback on the main thread
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    AsyncFileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file was missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
