/*
 * Reads the tags of the first given path in doInBackground and hands the result to the listener in
 * onPostExecute. A path the retriever cannot open throws a RuntimeException, which becomes the
 * null result.
 */
package com.ixtato.harmonizeunonov;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track file; the listener gets null when it cannot be read.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released in finally, so it is freed whether reading worked or not.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
