/*
 * Keeps one CacheItem per download uri and derives where each download lives: a file named by the
 * uri's MD5 in a fixed folder on external storage, plus a .tmp sibling path. Setters create an
 * item when a uri is first mentioned, while getters never do, so reading an unknown uri leaves the
 * map unchanged. Of all changes, only setStatus tells the listener, and only when the status
 * actually differs. The same field order serves two encodings, write/read for the saver's file and
 * writeToParcel/CREATOR for intents, so a change to one pair must be matched in the other.
 */
package com.galnozo.murottalulinnuhamp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnozo.murottalulinnuhamp3.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache store as a map from the download uri to its item. It is parcelled into the intents of
 * AudioCacheSaver and AudioCacheLoader; the listener stays behind. The methods are synchronized
 * because the saver and background tasks read the map while the main thread changes it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * One instance shared by all its users; a setter called on it changes what every holder of
	 * EMPTY sees.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel emit items in the order
	 * their uris were first stored, and read rebuilds that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Neither encoding writes this, so a map rebuilt by read or CREATOR has no listener until
	 * setListener is called.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/** Returns the stored item, creating it for a uri not stored yet. */
	private CacheItem item(final String fromUri) {
		// Not synchronized itself: every caller already holds this map's lock when it runs.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getCacheItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// The fresh empty item is not stored, so changing it leaves the map unchanged; only the
		// setters store.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		// Depends only on external storage and the fixed folder, never on the map's content, so
		// any instance, even a new one, gives the same paths.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.galnozo.murottalulinnuhamp3/cache";
	}

	@Override
	public synchronized void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(final String fromUri, final int percentComplete) {
		item(fromUri).progress = percentComplete;
	}

	@Override
	public void setItemStatus(final String fromUri, final int percentComplete, final CacheStatus status) {
		// Two separately locked steps: another thread may see the new progress before it sees the
		// new status.
		setProgress(fromUri, percentComplete);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(final String fromUri, final CacheStatus status) {
		final CacheListener toTell;
		synchronized (this) {
			final CacheItem item = item(fromUri);
			// Deciding whom to tell under the lock ties the call to this exact change; setting the
			// same status twice tells no one.
			toTell = (item.status != status) ? listener : null;
			item.status = status;
		}
		// The listener is called outside the lock, since it may call back into the map.
		if (toTell != null) {
			toTell.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public synchronized void setItemPath(final String fromUri, final String toPath) {
		item(fromUri).path = toPath;
	}

	@Override
	public synchronized void setDownloaded(final String fromUri, final boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public synchronized boolean hasItem(final String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isDownloaded(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		return (item != null) && item.downloaded;
	}

	@Override
	public synchronized CacheStatus getStatus(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		return (item != null) ? item.status : CacheStatus.NONE;
	}

	@Override
	public String getFilePath(final String fromUri) {
		return getCacheDirPath() + "/" + getFileName(fromUri);
	}

	/**
	 * The MD5 of the uri in hex, followed by the extension of the uri's last path segment if it
	 * has a plain alphanumeric one, e.g. "http://host/a/b.mp3?x=1" gives "<32 hex digits>.mp3".
	 */
	@Override
	public String getFileName(final String fromUri) {
		final StringBuilder name = new StringBuilder();
		try {
			// fromUri must not be null. Each byte is masked to 0..255 before formatting, so it
			// always gives exactly two hex digits, and 16 digest bytes give 32 digits.
			for (byte b : MessageDigest.getInstance("MD5").digest(fromUri.getBytes(StandardCharsets.UTF_8))) {
				name.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		}
		// The fragment is cut first, then the query, so that a '?', '/' or '.' inside them is
		// never taken for part of the last segment or the extension.
		String segment = fromUri;
		int end = segment.indexOf('#');
		if (end >= 0) {
			segment = segment.substring(0, end);
		}
		end = segment.indexOf('?');
		if (end >= 0) {
			segment = segment.substring(0, end);
		}
		// lastIndexOf gives -1 when there is no slash, so adding 1 keeps the whole string.
		segment = segment.substring(segment.lastIndexOf('/') + 1);
		final int dot = segment.lastIndexOf('.');
		if (dot >= 0) {
			final String extension = segment.substring(dot + 1);
			// Rejects, for example, "mp3;x", as well as the empty extension of a name ending in a
			// dot, such as "b.", which adds nothing.
			if (extension.matches("[A-Za-z0-9]+")) {
				name.append('.').append(extension);
			}
		}
		return name.toString();
	}

	@Override
	public String getTempPath(final String fromUri) {
		return getFilePath(fromUri) + ".tmp";
	}

	/**
	 * Writes the items as a count followed by uri, path, status name, progress and downloaded flag
	 * for each item.
	 */
	synchronized void write(final DataOutputStream out) throws IOException {
		// The count comes first so read knows how many records follow; writeUTF takes at most
		// 65535 encoded bytes per string and throws UTFDataFormatException beyond that.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// A null path is written as "", so after read it comes back as "" rather than null.
			out.writeUTF((item.path != null) ? item.path : "");
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
		}
	}

	/** Reads what write wrote. An unknown status name throws IllegalArgumentException. */
	static AudioCacheMap read(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// The count is not bounds-checked: a negative count reads nothing, and one larger than the
		// data reads until EOFException.
		final int count = in.readInt();
		for (int i = 0; i < count; i++) {
			final CacheItem item = CacheItem.empty();
			// Fields are read in exactly the order write wrote them.
			final String fromUri = in.readUTF();
			item.path = in.readUTF();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.downloaded = in.readBoolean();
			map.items.put(fromUri, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			// Unlike write, a null path stays null through the parcel.
			dest.writeString(item.path);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			final int count = source.readInt();
			for (int i = 0; i < count; i++) {
				final CacheItem item = CacheItem.empty();
				final String fromUri = source.readString();
				item.path = source.readString();
				// Fields are read in the order writeToParcel wrote them; a name that no
				// CacheStatus has throws IllegalArgumentException.
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.downloaded = source.readInt() != 0;
				map.items.put(fromUri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
