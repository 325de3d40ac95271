/*
 * Single-method receiver for a finished tag read; implementations must handle null.
 */
package com.galnozo.murottalulinnuhamp3;

/**
 * Told when the tags of a track are read; null when they could not be.
 */
interface AudioTagsCallback {
	void onTagsLoaded(AudioTags tags);
}
