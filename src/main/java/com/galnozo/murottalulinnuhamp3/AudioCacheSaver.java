/*
 * Runs on the IntentService worker thread as the write side of AudioCacheLoader: it serialises the
 * AudioCacheMap it receives with AudioCacheMap.write into a private file, replacing that file's
 * earlier content. The reply echoes FILENAME so that a sender can tell which save finished.
 */
package com.galnozo.murottalulinnuhamp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra AUDIO_CACHE to the private file named by extra FILENAME, then
 * broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.galnozo.murottalulinnuhamp3.extra.AUDIO_CACHE");
		boolean saved = false;
		// A missing or empty name, or a missing map, skips writing and reports ERROR.
		if ((filename != null) && (filename.length() > 0) && (cache != null)) {
			try {
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					out.close();
				}
				// Set only after close returns, because close flushes the buffered bytes and can
				// fail itself.
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcastIntent = new Intent(saved
				? "com.galnozo.murottalulinnuhamp3.AudioCacheSaver.broadcast.SAVED"
				: "com.galnozo.murottalulinnuhamp3.AudioCacheSaver.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galnozo.murottalulinnuhamp3.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
}
