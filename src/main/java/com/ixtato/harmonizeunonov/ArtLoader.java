package com.ixtato.harmonizeunonov;

/**
 * What the screens ask of the audio cache: the state of each cached track, its file, and the
 * downloads that fill the cache.
 */
public interface ArtLoader {

    /** Told each time a cached track's state changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void selectFile(String filename);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    void setState(String filename, CacheItem.CacheState state);

    void setPresent(String filename, boolean present);

    void setProgress(String filename, int progress);

    boolean isTracked(String filename);

    boolean hasEntry(String filename);

    String getPath(String filename);

    void mergeCache(String from);
}
