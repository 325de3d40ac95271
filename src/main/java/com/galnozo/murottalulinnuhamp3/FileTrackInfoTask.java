/*
 * Background loader that fills an AudioItem's tags from a local path or an http(s) url and hands
 * the item to the listener on the main thread.
 */
package com.galnozo.murottalulinnuhamp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a track from a file path or an http(s) url. The item always carries the url,
 * and a track that cannot be read gives empty tags, so the dialog still opens.
 */
class FileTrackInfoTask extends TrackInfoLoader<String, AudioItem> {
	private final TrackInfoTaskListener listener;

	FileTrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... params) {
		final AudioItem item = new AudioItem();
		// No argument, or an empty one, returns an item with only the url set.
		final String url = (params != null && params.length > 0) ? params[0] : null;
		item.url = (url != null) ? url : "";
		if (url == null || url.length() == 0) {
			return item;
		}
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			final String lower = url.trim().toLowerCase(Locale.ROOT);
			// Urls go through the overload that takes a header map (here empty); anything else is
			// treated as a path.
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			AssetTrackInfoTask.readTags(retriever, item);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		return item;
	}

	@Override
	protected void onPostExecute(AudioItem item) {
		if (listener != null) {
			listener.onTrackInfoReady(item);
		}
	}
}
