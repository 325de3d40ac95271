/*
 * Callback contract for the main-thread result of a live stream stats load.
 */
package com.galnozo.murottalulinnuhamp3;

/**
 * Told on the main thread when a live stream's stats are loaded; TrackMetadata.empty() when they
 * could not be.
 */
interface MetadataTaskListener {
	void onTaskComplete(TrackMetadata metadata);
}
