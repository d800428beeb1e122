package com.ixtato.harmonizeunonov;

/**
 * What a track's metadata tells of it.
 */
public class TrackInfo {

    /**
     * The fields are final. readMetadata puts "" in any field the source lacks, never null.
     */
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
