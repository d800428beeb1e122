package com.ixtato.harmonizeunonov;

/**
 * One track of the audio cache: its state, whether its file is there, the file's name in the
 * cache folder, the download progress and where playback was left.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * The shared empty item is one object, so writing to its fields changes it for every caller of
     * empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean hasFile;
    public String fileName = "";
    public int progress;
    public int position;

    /** One shared item for a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
