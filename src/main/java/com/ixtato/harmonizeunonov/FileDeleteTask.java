package com.ixtato.harmonizeunonov;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths gives true. Because of &=, every path is still tried after a failure, and any
        // file that is not deleted makes the result false.
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
