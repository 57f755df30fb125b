package com.norraVo;

/**
 * The last step that Audio335027_PlaylistManager took, and how it ended.
 */
enum PlaylistManagerStatus {
    UNKNOWN,
    /**
     * Grouped by step: each of loading, expanding and saving has a running state, then the ways
     * that step can end.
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
