/*
 * Runs in the background: doInBackground points a MediaMetadataRetriever at the first descriptor's
 * byte range and lets readMetadata build the TrackInfo, then onPostExecute passes the result to
 * the listener on the main thread.
 */
package com.ixtato.harmonizeunonov;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track; the listener gets null when it cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on both the success and failure paths; an IOException from
            // closing is ignored, so a result already computed is still returned.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
