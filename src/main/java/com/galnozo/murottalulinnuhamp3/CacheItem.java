/*
 * Plain data holder for one cached download: its file path, a progress number, a downloaded flag
 * and one status from CacheStatus.
 */
package com.galnozo.murottalulinnuhamp3;

/**
 * One entry of the download cache: where the file is, how far it got and what state it is in.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String path = "";
	public int progress;
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;

	/**
	 * A fresh item with no path, no progress and status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
