package com.mivorio.dev658544.app673735;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, STALE, FRESH, NOT_FOUND, EXPANDING, CANCELLED_EXPANDING,
    ERROR_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
