/*
 * Plain value holder; all three fields stay null until a reader fills them.
 */
package com.galnozo.murottalulinnuhamp3;

/**
 * The tags read from a track.
 */
public class AudioTags {
	public String artist;
	public String album;
	public String year;
}
