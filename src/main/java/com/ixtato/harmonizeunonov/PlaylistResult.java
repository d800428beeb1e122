package com.ixtato.harmonizeunonov;

/**
 * The statistics a live stream's server gives on its 7.html page.
 */
public class PlaylistResult {

    /**
     * Every field is final, so a single all-zero instance with an empty title can be shared.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is up, 0 while it is down. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Can be read only through getSongTitle.
     */
    private final String songTitle;

    public PlaylistResult(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared result that holds no statistics. */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
