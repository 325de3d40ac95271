/*
 * Queued downloader service: each download intent is handled in turn on the IntentService worker
 * thread, which fetches the uri into a temporary file and renames it into place, broadcasting
 * DOWNLOADING and then one outcome. A cancel intent is acted on at once in onStartCommand on the
 * main thread, which shares currentUri, connection and cancelled with the worker; that is why
 * those fields are volatile and cleared after each download.
 */
package com.galnozo.murottalulinnuhamp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on the worker thread. The data goes to
 * TO_PATH + ".tmp" first and is renamed when complete, so TO_PATH only ever holds a whole file.
 * The outcome is broadcast as DOWNLOADED, CANCELLED or ERROR, after a DOWNLOADING at the start.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.galnozo.murottalulinnuhamp3.FileDownloader.action.CANCEL";
	/**
	 * Broadcast actions are this prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or ERROR; extras
	 * use EXTRA plus FROM_URI, TO_PATH, AUTOPLAY and ERROR_MESSAGE.
	 */
	private static final String BROADCAST = "com.galnozo.murottalulinnuhamp3.FileDownloader.broadcast.";
	private static final String EXTRA = "com.galnozo.murottalulinnuhamp3.extra.";

	/** The uri being downloaded, its connection, and whether a cancel for it arrived. */
	private volatile String currentUri;
	private volatile HttpURLConnection connection;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is handled here on the main thread, so it stops the running download at once
	 * instead of waiting behind it. The intent still enters the queue, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			// Only the download now running can be stopped; a cancel for any other uri changes
			// nothing here.
			if ((fromUri != null) && fromUri.equals(currentUri)) {
				cancelled = true;
				final HttpURLConnection running = connection;
				if (running != null) {
					// Closing the connection ends a read that is blocked on the network.
					running.disconnect();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		// Without both extras nothing is broadcast at all.
		if ((fromUri == null) || (toPath == null)) {
			return;
		}
		// Reset before currentUri is published, so a cancel of an earlier download cannot stop
		// this one.
		cancelled = false;
		currentUri = fromUri;
		broadcast("DOWNLOADING", fromUri, toPath);
		final File tempFile = new File(toPath + ".tmp");
		try {
			download(fromUri, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
					intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"), tempFile);
			// The copy loop exits quietly on a cancel, so a normal return does not mean a complete
			// file.
			if (cancelled) {
				tempFile.delete();
				broadcast("CANCELLED", fromUri, toPath);
				return;
			}
			final File file = new File(toPath);
			// The old file is removed first so the rename does not meet an existing target; if the
			// rename then fails, the IOException path deletes the temp file and reports ERROR.
			file.delete();
			if (!tempFile.renameTo(file)) {
				throw new IOException("Unable to rename " + tempFile + " to " + file);
			}
			final Intent done = broadcastIntent("DOWNLOADED", fromUri, toPath);
			done.putExtra(EXTRA + "AUTOPLAY", autoplay);
			sendBroadcast(done);
		} catch (IOException e) {
			tempFile.delete();
			// Disconnecting on cancel usually makes the blocked read throw, so the flag decides
			// between CANCELLED and ERROR.
			if (cancelled) {
				broadcast("CANCELLED", fromUri, toPath);
			} else {
				final Intent error = broadcastIntent("ERROR", fromUri, toPath);
				// getMessage can be null; String.valueOf turns that into the text "null".
				error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
				sendBroadcast(error);
			}
		} finally {
			// Cleared so a cancel arriving after the download ended matches nothing.
			currentUri = null;
			connection = null;
		}
	}

	/**
	 * Copies the body of a 2xx answer to tempFile; stops early, leaving a partial file, once
	 * cancelled is set. Any other answer, or one of an unacceptable type, throws.
	 */
	private void download(final String fromUri, final String accept, final ArrayList<String> unacceptableTypes,
			final File tempFile) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
		// Published before any network call, so onStartCommand can disconnect a request still
		// waiting for its response.
		connection = conn;
		try {
			if (accept != null) {
				conn.setRequestProperty("Accept", accept);
			}
			final int code = conn.getResponseCode();
			// Any status outside 200-299, such as 304 or 404, aborts before a file is created.
			if ((code < 200) || (code > 299)) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String type = conn.getContentType();
			if (type != null) {
				final int semicolon = type.indexOf(';');
				// Parameters are cut off and the type is lowercased, so "Audio/MPEG; charset=x" is
				// checked as "audio/mpeg"; list entries must be lowercase to match.
				type = ((semicolon >= 0) ? type.substring(0, semicolon) : type).trim();
				if ((unacceptableTypes != null) && unacceptableTypes.contains(type.toLowerCase(Locale.ROOT))) {
					throw new IOException("Unacceptable content type " + type + " for " + fromUri);
				}
			}
			final File dir = tempFile.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			final InputStream in = conn.getInputStream();
			final OutputStream out = new FileOutputStream(tempFile);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// cancelled is tested before each read of up to 8192 bytes, so at most one more
				// chunk is written after a cancel.
				while (!cancelled && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private Intent broadcastIntent(final String what, final String fromUri, final String toPath) {
		final Intent i = new Intent(BROADCAST + what);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA + "FROM_URI", fromUri);
		i.putExtra(EXTRA + "TO_PATH", toPath);
		return i;
	}

	private void broadcast(final String what, final String fromUri, final String toPath) {
		sendBroadcast(broadcastIntent(what, fromUri, toPath));
	}
}
