/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its playlist folder and a RingtoneManager type from the extras and hands them to setRingtone.
 * setRingtone checks the type and track, opens the source, copies it into the type's public
 * folder, swaps the media store row for that path and sets the new row's uri as the default. A
 * false return or a caught exception ends as the ERROR broadcast.
 */
package com.galnozo.murottalulinnuhamp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public folder of a ringtone type, adds it to the media store and makes it
 * that type's default sound. A local track comes from the assets, a remote one from its
 * downloaded file. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final AudioItem item = intent.getParcelableExtra(
				"com.galnozo.murottalulinnuhamp3.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent.getStringExtra(
				"com.galnozo.murottalulinnuhamp3.SetRingtoneService.AUDIO_FOLDER");
		// The default of -1 matches no case in setRingtone, so an intent without a type is
		// reported as ERROR.
		final int type = intent.getIntExtra(
				"com.galnozo.murottalulinnuhamp3.SetRingtoneService.RINGTONE_TYPE", -1);

		boolean done = false;
		try {
			done = setRingtone(item, folder, type);
		} catch (IOException | RuntimeException e) {
			// A RuntimeException is mostly a SecurityException for a missing permission.
			e.printStackTrace();
		}

		final Intent i = new Intent()
				.setAction(done
						? "com.galnozo.murottalulinnuhamp3.SetRingtoneService.RINGTONE_SET"
						: "com.galnozo.murottalulinnuhamp3.SetRingtoneService.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	/** Returns false for a track or type that cannot be used. */
	private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
		final String directory;
		// Picks the public folder for the copy; the same type later selects the media store flag
		// and which default is set.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			return false;
		}
		// A live stream has no file to copy, and a track without a url or kind has no source.
		if (item == null || !item.hasUrl() || item.kind == null || item.kind.isLive()) {
			return false;
		}

		// The copy is named after the url's last segment, e.g. "a/b.mp3" gives "b.mp3".
		String name;
		final InputStream in;
		if (item.isLocal()) {
			name = new File(item.url).getName();
			// Asset paths are relative to the playlist folder when one is set, as on the screen.
			String assetPath = item.url;
			if (folder != null && folder.length() > 0) {
				assetPath = folder + "/" + assetPath;
			}
			in = getAssets().open(assetPath);
		} else {
			// A remote track is used only once downloaded.
			final File cached = new File(new AudioCacheMap().getFilePath(item.url));
			if (!cached.isFile()) {
				return false;
			}
			name = Uri.parse(item.url).getLastPathSegment();
			// A url with no path, such as a bare host, has no last segment, so the cached file's
			// name is used.
			if (name == null || name.length() == 0) {
				name = cached.getName();
			}
			in = new FileInputStream(cached);
		}

		final File target;
		try {
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			// mkdirs gives false when the folder already exists, so its result is not checked. A
			// folder that cannot be made shows up as an exception from FileOutputStream.
			dir.mkdirs();
			// getLastPathSegment returns the decoded segment, so an encoded slash would become a
			// real one. Replacing it keeps the copy a single file directly in dir.
			target = new File(dir, name.replace('/', '_'));
			final OutputStream out = new FileOutputStream(target);
			// The inner finally closes the output and the outer one the input, so both close even
			// when the copy throws; the exception then reaches onHandleIntent.
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		final String path = target.getAbsolutePath();
		// The public folders are on the primary external storage, so its table is the one.
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final ContentResolver resolver = getContentResolver();
		try {
			// A row left from an earlier copy to the same path is replaced, not duplicated. A row
			// the store will not let this app delete is left.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE,
				(item.title != null && item.title.length() > 0) ? item.title : target.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// Exactly one of the three flags is true, the one matching type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		final Uri uri = resolver.insert(table, values);
		if (uri == null) {
			return false;
		}
		// This writes a system setting; a SecurityException here reaches onHandleIntent and is
		// reported as ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
