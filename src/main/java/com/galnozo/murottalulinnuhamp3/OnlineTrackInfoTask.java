/*
 * Runs a TrackMetadataLoader on a background thread and passes its result to the listener on the
 * main thread.
 */
package com.galnozo.murottalulinnuhamp3;

/**
 * Loads the stats of the live stream whose url it is executed with.
 */
class OnlineTrackInfoTask extends TrackInfoLoader<String, TrackMetadata> {
	private final MetadataTaskListener listener;

	OnlineTrackInfoTask(MetadataTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		// Without an argument, the url passed to the loader is null.
		final String url = (params != null && params.length > 0) ? params[0] : null;
		return new TrackMetadataLoader(null).load(url);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (listener != null) {
			listener.onTaskComplete(metadata);
		}
	}
}
