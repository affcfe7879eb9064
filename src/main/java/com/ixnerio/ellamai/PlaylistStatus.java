/*
 * Covers three steps, loading, expanding and saving, each with its own in-progress, outcome and
 * error states, plus a cancelled state for the first two.
 */
package com.ixnerio.ellamai;

/**
 * The state a playlist manager stores in its shared preferences after each step of a request.
 */
public enum PlaylistStatus {
    UNKNOWN,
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
