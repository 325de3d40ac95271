/*
 * Contract for a cache keyed by source uri. The setters record path, progress, status and the
 * downloaded flag per uri, creating the item if it is absent. The getters read those values back,
 * and getFilePath answers even for uris not stored. A CacheListener given to setListener hears
 * each status change, with the uri and its new status.
 */
package com.galnozo.murottalulinnuhamp3;

import com.galnozo.murottalulinnuhamp3.CacheItem.CacheStatus;

/**
 * A store of cache items keyed by the uri they are downloaded from. The setters create an item
 * for a uri not stored yet.
 */
public interface CacheStore {
	/**
	 * Told whenever the status of an item changes.
	 */
	interface CacheListener {
		void onStatusChanged(String fromUri, CacheStatus status);
	}

	CacheItem getCacheItem(String fromUri);

	/** The folder the downloaded files go to. */
	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int percentComplete);

	/**
	 * Sets progress and status in a single call.
	 */
	void setItemStatus(String fromUri, int percentComplete, CacheStatus status);

	void setStatus(String fromUri, CacheStatus status);

	void setItemPath(String fromUri, String toPath);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean hasItem(String fromUri);

	boolean isDownloaded(String fromUri);

	CacheStatus getStatus(String fromUri);

	/** The path the file of this uri is downloaded to, whether the uri is stored or not. */
	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	/** The path the download is written to before it is complete. */
	String getTempPath(String fromUri);
}
