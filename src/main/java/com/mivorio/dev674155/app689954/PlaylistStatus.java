/*
 * Lists the load, expand and save stages of a playlist, each with its running, finished, failed or
 * cancelled outcome.
 */
package com.mivorio.dev674155.app689954;

/**
 * Where a PlaylistManager stands with its playlist. The managers persist the name and read it back
 * with valueOf, so the names must not change.
 */
public enum PlaylistStatus
{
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
