/*
 * Holds one parsed stats page as public counters and a title that is never null.
 */
package com.galnozo.murottalulinnuhamp3;

/**
 * The figures of a live stream's stats page. The screen tells "no data" by comparing with the
 * shared empty() instance, so a failed load must return that very instance.
 */
public class TrackMetadata {
	/**
	 * Has title "" and all counts 0. Callers must not change its fields, because every failed load
	 * hands out this one object.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	/** 1 when the stream is up, else 0. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String title;

	TrackMetadata(String title) {
		this.title = (title != null) ? title : "";
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song now playing, "" when none. */
	public String getTitle() {
		return title;
	}
}
