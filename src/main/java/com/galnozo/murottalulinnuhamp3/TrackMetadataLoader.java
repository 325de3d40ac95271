/*
 * Fetches a stream server's stats page, cuts out the body, splits it into seven fields and fills a
 * new TrackMetadata. load reports the raw page and a status code to the listener before the
 * metadata, then returns that same metadata. The result starts as the shared empty instance and is
 * replaced only after every number parses, so each failure path returns that instance.
 */
package com.galnozo.murottalulinnuhamp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stats page "7.html" that a live stream's server keeps beside the stream. Its body is
 * one comma list: current listeners, status, peak listeners, max listeners, unique listeners,
 * bitrate and the song title, which takes the rest of the line and may hold commas. load blocks,
 * so it is called off the main thread.
 */
final class TrackMetadataLoader {
	/** Told of every load, from the thread that called load. */
	interface Listener {
		void onMetadataLoaded(TrackMetadata metadata);

		/**
		 * status is 0 when the page was parsed, -1 for a page with no body or a field that is not
		 * a number, -2 for an I/O error (html is then null) and -3 for a wrong number of fields.
		 */
		void onResponse(String html, int status);
	}

	private static final int STATUS_OK = 0;
	static final int STATUS_NOT_PARSEABLE = -1;
	private static final int STATUS_IO_ERROR = -2;
	static final int STATUS_WRONG_FIELD_COUNT = -3;

	private static final Pattern BODY =
			Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final int TIMEOUT_MILLIS = 15000;
	/** A server that sends the stream instead of the page would never end, so reading stops here. */
	private static final int MAX_PAGE_BYTES = 64 * 1024;

	private final Listener listener;

	/** listener may be null. */
	TrackMetadataLoader(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Fetches the page at the stream url's scheme, host and port. Any failure gives
	 * TrackMetadata.empty().
	 */
	TrackMetadata load(String streamUrl) {
		String html = null;
		int status;
		TrackMetadata metadata = TrackMetadata.empty();
		try {
			html = fetch(streamUrl);
			// html is non-null here, since fetch either returns a string or throws.
			final Matcher body = BODY.matcher(html);
			if (!body.find()) {
				status = STATUS_NOT_PARSEABLE;
			} else {
				// The limit of 7 leaves commas in the title: "3,1,10,100,42,128,Song, part 2"
				// gives the title "Song, part 2". The limit also means there are never more than
				// seven fields, so only a short line reaches the -3 branch.
				final String[] fields = body.group(1).split(",", 7);
				if (fields.length != 7) {
					status = STATUS_WRONG_FIELD_COUNT;
				} else {
					try {
						final TrackMetadata parsed = new TrackMetadata(fields[6].trim());
						parsed.currentListeners = Integer.parseInt(fields[0].trim());
						// Any status other than 1, such as 0 or 2, counts as offline.
						parsed.online = (Integer.parseInt(fields[1].trim()) == 1) ? 1 : 0;
						parsed.peakListeners = Integer.parseInt(fields[2].trim());
						parsed.maxListeners = Integer.parseInt(fields[3].trim());
						parsed.uniqueListeners = Integer.parseInt(fields[4].trim());
						parsed.bitrate = Integer.parseInt(fields[5].trim());
						metadata = parsed;
						status = STATUS_OK;
					} catch (NumberFormatException e) {
						status = STATUS_NOT_PARSEABLE;
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// RuntimeException covers a null or malformed url.
			e.printStackTrace();
			status = STATUS_IO_ERROR;
		}
		if (listener != null) {
			// onResponse always comes first, then onMetadataLoaded with the same object that load
			// returns.
			listener.onResponse(html, status);
			listener.onMetadataLoaded(metadata);
		}
		return metadata;
	}

	private static String fetch(String streamUrl) throws IOException {
		final URL stream = new URL(streamUrl);
		// A port of -1 keeps the scheme's default port.
		final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Such servers send the page only to a browser, and the stream to anything else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A reply with an HTTP error status makes getInputStream throw an IOException, which
			// load reports as -2.
			final InputStream in = connection.getInputStream();
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int count;
				// The size is checked before each read, so the page can pass the cap by up to 4095
				// bytes. A page cut before its </body> gives -1.
				while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			// Disconnecting in finally frees the connection on every path, including a failed
			// read.
			connection.disconnect();
		}
	}
}
