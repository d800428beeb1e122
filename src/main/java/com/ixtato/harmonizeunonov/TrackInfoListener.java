package com.ixtato.harmonizeunonov;

/**
 * Told the metadata of a track, or null when it could not be read.
 */
public interface TrackInfoListener {

    /**
     * info is null when the metadata couldn't be read, so check it before reading its fields.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
