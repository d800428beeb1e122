package com.ixtato.harmonizeunonov;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A look-up of a track's info in the background, which a screen can cancel; its result reaches
 * the screen on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The artist, album and year the retriever's source gives ("" for each that it lacks). */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the source lacks, and orEmpty turns that into "".
        return new TrackInfo(orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
    }

    private static String orEmpty(String value) {
        // Never returns null.
        return value != null ? value : "";
    }
}
