/*
 * Apart from UNKNOWN, the values group by job: loading, expanding and saving, each with a running
 * state plus its endings.
 */
package com.selmevia.dnbradio;

/**
 * What the PlaylistManager is doing, or how its last job ended.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
