/*
 * Runs on the IntentService worker thread, one intent at a time, and rebuilds an AudioCacheMap
 * with AudioCacheMap.read from an app-private file. The result goes back only by broadcast: LOADED
 * carries the map and ERROR means nothing usable was read. Both echo FILENAME, even when it is
 * null, so a receiver can match the reply to its request.
 */
package com.galnozo.murottalulinnuhamp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file named by extra FILENAME, as written by AudioCacheSaver, and broadcasts
 * LOADED with the map as extra AUDIO_CACHE, or ERROR. A file not written yet loads as an empty
 * cache.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
		AudioCacheMap cache = null;
		// A null or empty name skips reading and leaves cache null, so the reply is ERROR.
		if ((filename != null) && (filename.length() > 0)) {
			try {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					cache = AudioCacheMap.read(in);
				} finally {
					// Closing the data stream also closes the file stream from openFileInput, even
					// when read throws.
					in.close();
				}
			} catch (FileNotFoundException e) {
				// A new map, not EMPTY: the service attaches its listener to what it receives.
				cache = new AudioCacheMap();
			} catch (IOException | IllegalArgumentException e) {
				// A truncated file (EOFException is an IOException) or an unknown status name
				// leaves cache null, and ERROR is sent.
				e.printStackTrace();
			}
		}
		final Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME", filename);
		if (cache != null) {
			broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCacheLoader.broadcast.LOADED");
			broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.AUDIO_CACHE", cache);
		} else {
			broadcastIntent.setAction("com.galnozo.murottalulinnuhamp3.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcastIntent);
	}
}
