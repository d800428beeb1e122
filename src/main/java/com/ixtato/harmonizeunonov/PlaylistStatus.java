package com.ixtato.harmonizeunonov;

/**
 * What a playlist manager last did with its playlist; kept in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Loading, expanding and saving each have an in-progress, a done, an error and a cancelled
     * state.
     */
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
