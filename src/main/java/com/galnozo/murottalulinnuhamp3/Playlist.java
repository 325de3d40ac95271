/*
 * Holds a playlist's tracks, settings and current index, and walks through them. advance and
 * previous step through order(), which is either 0..n-1 or a checked shuffleOrder, and update
 * lastIndex. PlaylistBuilder assembles a new playlist from parallel track arrays, optionally as a
 * cancellable expander. PlaylistFile saves and loads a playlist as UTF-8 JSON through toJson and
 * fromJson. A Playlist made from a PlaylistFile copies what that file holds, so the file must have
 * been read, or constructed with a playlist, first.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with a current position, and the shuffle and repeat rules for moving
 * through it.
 */
public class Playlist {

	/** The file the screen saves its playlist to, in the app's private files dir. */
	static final String SAVED_PLAYLIST_FILENAME = "Audio202225_playlist.json";

	/** Why the playlist moves on: a user's next, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Where the tracks came from: AUTOMATIC is built from the bundled track arrays. */
	public enum PlaylistSource {
		/**
		 * The only source; a saved file naming any other fails in fromJson's valueOf.
		 */
		AUTOMATIC
	}

	public String id = "";
	public String title = "";
	public String description = "";
	public String language = "";
	public String category = "";
	public String version = "";
	/** The asset folder that local track urls are relative to. */
	public String folder = "";
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode initialShuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode initialRepeatMode = RepeatMode.OFF;
	/**
	 * The live modes that order() and advance() read; the initial ones are stored alongside them,
	 * and build sets both pairs from the builder.
	 */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The index in items of the current track, -1 for none. */
	public int lastIndex = -1;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/** The item indexes in the order SHUFFLE plays them. */
	public List<Integer> shuffleOrder = new ArrayList<Integer>();
	/** The player's state for the current track; not saved to file. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Used only by fromJson and PlaylistBuilder.build, which fill every field themselves.
	 */
	private Playlist() {
	}

	/** A playlist with what the file read (or was given); empty if it holds none. */
	public Playlist(final PlaylistFile file, final Context context) {
		// A file that read nothing leaves this playlist with the field defaults; the lists are
		// copied, but the AudioItem objects in them are shared with the file's playlist.
		final Playlist p = file.playlist;
		if (p != null) {
			id = p.id;
			title = p.title;
			description = p.description;
			language = p.language;
			category = p.category;
			version = p.version;
			folder = p.folder;
			source = p.source;
			initialShuffleMode = p.initialShuffleMode;
			initialRepeatMode = p.initialRepeatMode;
			shuffleMode = p.shuffleMode;
			repeatMode = p.repeatMode;
			lastIndex = p.lastIndex;
			items = new ArrayList<AudioItem>(p.items);
			shuffleOrder = new ArrayList<Integer>(p.shuffleOrder);
		}
	}

	public int size() {
		// items is public and may be set to null; it then counts as empty.
		return (items != null) ? items.size() : 0;
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < size();
	}

	/** The item at index, or null when index is out of range. */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(final int index) {
		final AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	/** Whether the track at index exists and has something to play. */
	public boolean canSelect(final int index) {
		final AudioItem item = getItem(index);
		return item != null && item.hasUrl();
	}

	public int currentIndex() {
		// lastIndex can outlive a shrink of items or come out of range from a file, so every
		// reader goes through this check.
		return isValidIndex(lastIndex) ? lastIndex : -1;
	}

	/** An index out of range leaves no current track. */
	public void setCurrentIndex(final int index) {
		lastIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex());
	}

	/**
	 * Moves to the next track in playing order and returns its index. Without a current track it
	 * goes to the first. When a track has COMPLETED, ONE_TRACK stays on it, ALL_TRACKS wraps after
	 * the last, and OFF returns -1 after the last and stays there. A MANUAL move always moves,
	 * wrapping after the last.
	 */
	public int advance(final AdvanceReason reason) {
		// With no tracks, nothing changes and -1 is returned.
		if (size() == 0) {
			return -1;
		}
		final List<Integer> order = order();
		final int current = currentIndex();
		if (current == -1) {
			// This is the first item in playing order, which under SHUFFLE need not be item 0.
			lastIndex = order.get(0);
			return lastIndex;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return current;
		}
		// order() is a full permutation, so indexOf finds current. Example: three tracks,
		// SEQUENTIAL, current 2: position 3 is past the end, so COMPLETED with OFF returns -1 and
		// leaves lastIndex at 2, while MANUAL or ALL_TRACKS wraps to 0. Under SHUFFLE with order
		// [2,0,1] and current 0, position 2 makes item 1 current.
		int position = order.indexOf(current) + 1;
		if (position >= order.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		lastIndex = order.get(position);
		return lastIndex;
	}

	/**
	 * Moves to the previous track in playing order, wrapping from the first to the last, and
	 * returns its index. Without a current track it goes to the first.
	 */
	public int previous() {
		if (size() == 0) {
			return -1;
		}
		final List<Integer> order = order();
		final int current = currentIndex();
		// Example: order [2,0,1] with current 2 gives position -1, which wraps to the last place,
		// item 1.
		int position = (current == -1) ? 0 : order.indexOf(current) - 1;
		if (position < 0) {
			position = order.size() - 1;
		}
		lastIndex = order.get(position);
		return lastIndex;
	}

	/** Draws a new random shuffleOrder over all items. */
	public void shuffle() {
		final List<Integer> order = sequence(size());
		// Uses Collections.shuffle's default random source, so each draw differs.
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The item indexes in playing order; a shuffleOrder that does not fit the items is redrawn. */
	private List<Integer> order() {
		final int n = size();
		// SEQUENTIAL ignores shuffleOrder but keeps it, so switching back to SHUFFLE reuses it if
		// it still fits.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return sequence(n);
		}
		// It fits only as a permutation of 0..n-1. With three items, [0,1] fails on size and
		// [0,2,2] fails on the repeated 2; either is replaced by a fresh draw.
		boolean fits = shuffleOrder != null && shuffleOrder.size() == n;
		if (fits) {
			final boolean[] seen = new boolean[n];
			for (Integer i : shuffleOrder) {
				// null is tested before unboxing, and the range before indexing seen.
				if (i == null || i < 0 || i >= n || seen[i]) {
					fits = false;
					break;
				}
				seen[i] = true;
			}
		}
		if (!fits) {
			shuffle();
		}
		return shuffleOrder;
	}

	private static List<Integer> sequence(final int n) {
		final List<Integer> list = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++) {
			list.add(i);
		}
		return list;
	}

	/** The same playlist: same id, source, folder and items. */
	public boolean isSameAs(final Playlist other) {
		// Title, description and modes are not compared; items are compared element by element
		// with AudioItem.equals.
		return other != null
				&& (other == this
					|| (Objects.equals(id, other.id)
						&& source == other.source
						&& Objects.equals(folder, other.folder)
						&& Objects.equals(items, other.items)));
	}

	/** Whether the screen has saved a playlist file. */
	public static boolean hasSavedPlaylist(final Context context) {
		// Only tests that the file exists in the private files dir; its contents are not checked.
		return context.getFileStreamPath(SAVED_PLAYLIST_FILENAME).exists();
	}

	/** Nothing to check beforehand: a playlist file is checked as it is read. */
	public static void validate() {
	}

	/**
	 * Writes every saved field, with enums by name; playerState is left out, and the timestamp is
	 * added by PlaylistFile.write.
	 */
	private JSONObject toJson() throws JSONException {
		final JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("title", title);
		o.put("description", description);
		o.put("language", language);
		o.put("category", category);
		o.put("version", version);
		o.put("folder", folder);
		o.put("source", source.name());
		o.put("initialShuffleMode", initialShuffleMode.name());
		o.put("initialRepeatMode", initialRepeatMode.name());
		o.put("shuffleMode", shuffleMode.name());
		o.put("repeatMode", repeatMode.name());
		o.put("lastIndex", lastIndex);
		final JSONArray list = new JSONArray();
		for (AudioItem item : items) {
			final JSONObject t = new JSONObject();
			t.put("title", item.title);
			t.put("description", item.description);
			t.put("url", item.url);
			t.put("artist", item.artist);
			t.put("album", item.album);
			t.put("year", item.year);
			t.put("kind", item.kind.name());
			list.put(t);
		}
		o.put("items", list);
		final JSONArray order = new JSONArray();
		for (Integer i : shuffleOrder) {
			order.put(i.intValue());
		}
		o.put("shuffleOrder", order);
		return o;
	}

	/** Throws JSONException or IllegalArgumentException (an unknown enum name) on bad data. */
	private static Playlist fromJson(final JSONObject o) throws JSONException {
		final Playlist p = new Playlist();
		// id is required, and getString throws when it is absent; the text fields fall back to
		// empty and the enums to their defaults.
		p.id = o.getString("id");
		p.title = o.optString("title");
		p.description = o.optString("description");
		p.language = o.optString("language");
		p.category = o.optString("category");
		p.version = o.optString("version");
		p.folder = o.optString("folder");
		// An unknown name makes valueOf throw IllegalArgumentException, which read turns into
		// FAILED.
		p.source = PlaylistSource.valueOf(o.optString("source", PlaylistSource.AUTOMATIC.name()));
		p.initialShuffleMode = ShuffleMode.valueOf(o.optString("initialShuffleMode", ShuffleMode.SEQUENTIAL.name()));
		p.initialRepeatMode = RepeatMode.valueOf(o.optString("initialRepeatMode", RepeatMode.OFF.name()));
		p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
		// Stored as saved, even out of range; currentIndex treats such a value as no current
		// track.
		p.lastIndex = o.optInt("lastIndex", -1);
		final JSONArray list = o.getJSONArray("items");
		for (int i = 0; i < list.length(); i++) {
			final JSONObject t = list.getJSONObject(i);
			final AudioItem item = new AudioItem();
			item.title = t.optString("title");
			item.description = t.optString("description");
			item.url = t.optString("url");
			item.artist = t.optString("artist");
			item.album = t.optString("album");
			item.year = t.optString("year");
			// An item without a kind is LOCAL.
			item.kind = AudioItem.Kind.valueOf(t.optString("kind", AudioItem.Kind.LOCAL.name()));
			p.items.add(item);
		}
		// shuffleOrder is optional and is not checked here; order() redraws it on first use if it
		// does not fit the items.
		final JSONArray order = o.optJSONArray("shuffleOrder");
		if (order != null) {
			for (int i = 0; i < order.length(); i++) {
				p.shuffleOrder.add(order.getInt(i));
			}
		}
		return p;
	}

	/**
	 * Collects tracks and settings and makes a Playlist of them. As an expander (made with an id
	 * and title) it runs on the manager's worker thread and can be cancelled from another.
	 */
	public static class PlaylistBuilder {

		public enum PlaylistExpanderState {
			DEFAULT, PENDING, RUNNING, DONE, CANCELLED
		}

		public String folder = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The class the playlist belongs to; with the folder it makes the playlist's id. */
		public String ownerClass = "";
		public String description = "";
		public String language = "";
		public String category = "";
		public String version = "";
		/** What the builder is for: DEFAULT when filled directly, PENDING for an expander. */
		public PlaylistExpanderState expanderState;
		/** How far expand has got: PENDING, RUNNING, DONE or CANCELLED. */
		public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/** A builder for a new playlist owned by the context's class. */
		public PlaylistBuilder(final Context context) {
			// With no id, build makes one from ownerClass and folder: owner "com.example.Main" and
			// folder "audio" give "com.example.Main/audio".
			this.id = null;
			this.title = "";
			this.ownerClass = context.getClass().getName();
			this.expanderState = PlaylistExpanderState.DEFAULT;
		}

		/**
		 * A builder that remakes the playlist with this id and title. The owner class and folder
		 * are read back from the id, so the result matches the playlist it replaces.
		 */
		public PlaylistBuilder(final String id, final String title) {
			this.id = id;
			this.title = (title != null) ? title : "";
			this.expanderState = PlaylistExpanderState.PENDING;
			// The id is split at the first slash, the inverse of build: "com.example.Main/audio/a"
			// gives owner "com.example.Main" and folder "audio/a"; without a slash both keep their
			// defaults.
			final int slash = (id != null) ? id.indexOf('/') : -1;
			if (slash >= 0) {
				this.ownerClass = id.substring(0, slash);
				this.folder = id.substring(slash + 1);
			}
		}

		/** Adds a track for each file; the other arrays may be shorter or null. */
		public PlaylistBuilder addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			// A null files array adds nothing; a missing title, description or type becomes "".
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					items.add(track(files, titles, descriptions, types, i));
				}
			}
			return this;
		}

		/** Like addTracks, but stops when cancelled and records its progress in state. */
		public PlaylistBuilder expand(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			// The lock is shared with cancel, so a cancel that came first is not overwritten by
			// RUNNING.
			synchronized (this) {
				if (isCancelled()) {
					return this;
				}
				state = PlaylistExpanderState.RUNNING;
			}
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Checked before each track; a cancelled run keeps the tracks added so far,
					// but build then returns null.
					if (isCancelled()) {
						return this;
					}
					items.add(track(files, titles, descriptions, types, i));
				}
			}
			synchronized (this) {
				// Under the same lock, a cancel made during the loop is not replaced by DONE.
				if (!isCancelled()) {
					state = PlaylistExpanderState.DONE;
				}
			}
			return this;
		}

		/** The playlist, or null once cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			final Playlist p = new Playlist();
			// A given id is kept even if folder or ownerClass was changed afterwards; otherwise
			// the id is composed, with null parts as "".
			p.id = (id != null) ? id : (ownerClass != null ? ownerClass : "") + "/" + (folder != null ? folder : "");
			p.title = title;
			p.description = description;
			p.language = language;
			p.category = category;
			p.version = version;
			p.folder = folder;
			p.source = source;
			p.shuffleMode = p.initialShuffleMode = shuffleMode;
			p.repeatMode = p.initialRepeatMode = repeatMode;
			p.items = new ArrayList<AudioItem>(items);
			// shuffleOrder always starts as a full permutation, the identity, and is redrawn at
			// random under SHUFFLE.
			p.shuffleOrder = sequence(items.size());
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		public synchronized void cancel() {
			state = PlaylistExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistExpanderState.CANCELLED;
		}

		private static AudioItem track(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types, final int i) {
			final AudioItem item = new AudioItem();
			item.url = at(files, i);
			item.title = at(titles, i);
			item.description = at(descriptions, i);
			// The type names a Kind ("local", "remote", "live"); an unknown one goes by the url.
			item.kind = item.isRemote() ? AudioItem.Kind.REMOTE : AudioItem.Kind.LOCAL;
			for (AudioItem.Kind kind : AudioItem.Kind.values()) {
				if (kind.name().equalsIgnoreCase(at(types, i).trim())) {
					item.kind = kind;
				}
			}
			return item;
		}

		private static String at(final String[] array, final int i) {
			// Gives "" for a null array, an index past its end or a null entry, so short parallel
			// arrays are allowed.
			return (array != null && i < array.length && array[i] != null) ? array[i] : "";
		}
	}

	/**
	 * A playlist saved as JSON with the time it was written. Reading and writing run on the
	 * manager's worker thread; state can be set to CANCELLED from another thread.
	 */
	public static class PlaylistFile {

		public enum PlaylistFileState {
			PENDING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile so a cancel from another thread is seen by the read loop.
		 */
		public volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/** When the playlist was written, in ms since the epoch. */
		public long timestamp;

		/**
		 * Set by the writing constructor or by a successful read; Playlist(PlaylistFile, Context)
		 * takes it from here.
		 */
		private Playlist playlist;

		/** A file to read into. */
		public PlaylistFile() {
		}

		/** A file to write the playlist to. */
		public PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void write(final DataOutputStream out) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to write");
			}
			// The time is taken when write runs, so each write records its own time.
			timestamp = System.currentTimeMillis();
			try {
				final JSONObject o = playlist.toJson();
				o.put("timestamp", timestamp);
				// Raw UTF-8 JSON with no length or trailer; read takes the whole file as one JSON
				// object.
				out.write(o.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Reads the named file from the app's private files. Throws FileNotFoundException when it
		 * is absent and IOException (state FAILED) on bad data; returns early if cancelled.
		 */
		public void read(final Context context, final String filename) throws IOException {
			// The state stays PENDING while reading, so the manager's onDestroy can cancel it.
			if (isCancelled()) {
				return;
			}
			// The whole file is buffered before parsing, since JSON needs the complete text.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = null;
			try {
				in = context.openFileInput(filename);
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// A cancel between chunks returns without parsing, leaving playlist and
					// timestamp as they were.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				// An absent file throws FileNotFoundException, which is an IOException, so it too
				// lands here and sets FAILED unless cancelled.
				if (!isCancelled()) {
					state = PlaylistFileState.FAILED;
				}
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
			try {
				final JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				final Playlist p = fromJson(o);
				// A missing timestamp is a JSONException here. playlist is assigned only after
				// both the playlist and the timestamp parse, so a bad file leaves the earlier one
				// in place.
				timestamp = o.getLong("timestamp");
				playlist = p;
			} catch (JSONException | IllegalArgumentException e) {
				// Unlike the read error above, this sets FAILED even when cancelled.
				state = PlaylistFileState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			// DONE only when no cancel has arrived in the meantime.
			if (!isCancelled()) {
				state = PlaylistFileState.DONE;
			}
		}
	}
}
