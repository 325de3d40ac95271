/*
 * Names the states of loading, saving and expanding a playlist, each with its outcomes; only
 * loading and expanding can be cancelled.
 */
package com.galnozo.murottalulinnuhamp3;

/**
 * What the playlist manager is doing or last did. The names are stored in shared preferences, so
 * renaming one breaks statuses already stored.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
