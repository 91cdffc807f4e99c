/*
 * Names the stages of loading, expanding and saving a playlist. Because the names are stored and
 * broadcast, renaming a constant changes saved values.
 */
package com.pelreVan;

/**
 * The state of a screen's playlist manager, kept in its preferences and sent by name in its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
