/*
 * A plain list of states with no fields or behaviour, given meaning only by the code that sets and
 * reads them.
 */
package com.lorrerel.jimi_hendrix;

/**
 * What the playlist manager did last; it is stored so screens can read it with any context.
 */
enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    SAVED,
    EXPANDED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
