package com.ixtato.harmonizeunonov;

/**
 * The audio cache's build settings.
 */
public final class CachePrefs {

    /**
     * Both switches are fixed here, so changing either one takes a new build.
     */
    private static final boolean CACHE_ENABLED = true;
    /** Tracks left queued for download are queued again when a screen checks its cache. */
    private static final boolean AUTO_CACHE_ENABLED = true;

    private CachePrefs() {
    }

    public static boolean isEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoCacheEnabled() {
        return AUTO_CACHE_ENABLED;
    }
}
