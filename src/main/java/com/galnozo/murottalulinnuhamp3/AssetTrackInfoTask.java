/*
 * Builds an AudioItem from the tags of a bundled track: doInBackground reads them through a
 * MediaMetadataRetriever, and onPostExecute hands the item to the listener. The descriptor arrives
 * as the task's single parameter and is owned by doInBackground from then on, which closes it,
 * with the retriever, on every path past the null check. readTags is static, so other code can
 * fill an item from any retriever it has prepared.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset descriptor, which the task closes. A track
 * that cannot be read still gives an item, with empty tags, so the dialog opens.
 */
class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, AudioItem> {
	private final TrackInfoTaskListener listener;

	AssetTrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... params) {
		final AudioItem item = new AudioItem();
		// Only the first parameter is used; no parameters, or a null one, give an item whose
		// fields keep their default empty values.
		final AssetFileDescriptor fd = (params != null && params.length > 0) ? params[0] : null;
		if (fd == null) {
			return item;
		}
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select this track's bytes inside the packed asset file that
			// the descriptor points into.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			readTags(retriever, item);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// A separate try for each close, so that a failing release cannot skip fd.close below.
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
			try {
				fd.close();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		return item;
	}

	@Override
	protected void onPostExecute(AudioItem item) {
		// With a null listener the result is dropped.
		if (listener != null) {
			listener.onTrackInfoReady(item);
		}
	}

	/** Sets the item's title, artist, album and year from the tags; a missing tag gives "". */
	static void readTags(MediaMetadataRetriever retriever, AudioItem item) {
		item.title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		item.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String extract(MediaMetadataRetriever retriever, int key) {
		// extractMetadata gives null for a tag the file lacks; the empty string keeps the item's
		// fields non-null.
		final String value = retriever.extractMetadata(key);
		return (value != null) ? value : "";
	}
}
