/*
 * Compares two fields where either may be null. For example, same(null, null) is true and
 * same(null, "a") is false.
 */
package com.galnozo.murottalulinnuhamp3;

/** Field comparison for playlists. */
final class PlaylistEquality {

	private PlaylistEquality() {
	}

	/** Null-safe equals: two nulls are the same. Numbers and enums compare by value. */
	static boolean same(final Object a, final Object b) {
		return (a == null) ? b == null : a.equals(b);
	}
}
