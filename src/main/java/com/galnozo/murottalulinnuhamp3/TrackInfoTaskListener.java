/*
 * Single callback that hands over the track whose tags were read.
 */
package com.galnozo.murottalulinnuhamp3;

/**
 * Told on the main thread when the tags of a local or downloaded track are read.
 */
interface TrackInfoTaskListener {
	void onTrackInfoReady(AudioItem item);
}
