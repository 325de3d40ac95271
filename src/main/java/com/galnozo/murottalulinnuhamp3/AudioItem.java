package com.galnozo.murottalulinnuhamp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The url is an asset file name (relative to the playlist folder) for a
 * local track, and an http or https url for a remote track or a live stream.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; the track type strings are the names in lower case. */
	public enum Kind {
		LOCAL, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * Fields start as "" so a new item holds no null text; a parcel can still put nulls back.
	 */
	public String title = "";
	public String description = "";
	public String url = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public Kind kind = Kind.LOCAL;

	public AudioItem() {
	}

	public boolean hasUrl() {
		return url != null && url.length() > 0;
	}

	/** An asset file name: a url without a scheme such as "http://" or "file:". */
	public boolean isLocal() {
		return hasUrl() && !url.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
	}

	public boolean isRemote() {
		if (!hasUrl()) {
			return false;
		}
		final String lower = url.trim().toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** Null-safe equality: two nulls are the same, a null and an item are not. */
	public static boolean isSameItem(final AudioItem a, final AudioItem b) {
		// Relies on equals below, which compares all seven fields.
		return Objects.equals(a, b);
	}

	/** A new item with every field empty. */
	public static AudioItem empty() {
		return new AudioItem();
	}

	/**
	 * Trims the url and drops trailing slashes, so "http://h/a.mp3/ " and "http://h/a.mp3" give
	 * the same text. Null gives "".
	 */
	public static String normalizeUrl(final String url) {
		if (url == null) {
			return "";
		}
		String s = url.trim();
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return Objects.equals(title, other.title)
				&& Objects.equals(description, other.description)
				&& Objects.equals(url, other.url)
				&& Objects.equals(artist, other.artist)
				&& Objects.equals(album, other.album)
				&& Objects.equals(year, other.year)
				&& kind == other.kind;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal items hash alike.
		return Objects.hash(title, description, url, artist, album, year, kind);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// A null kind is written as null and read back as null, not as LOCAL.
		dest.writeString(kind != null ? kind.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel source) {
			final AudioItem item = new AudioItem();
			item.title = source.readString();
			item.description = source.readString();
			item.url = source.readString();
			item.artist = source.readString();
			item.album = source.readString();
			item.year = source.readString();
			final String kind = source.readString();
			// valueOf throws IllegalArgumentException for a name that no Kind has.
			item.kind = (kind != null) ? Kind.valueOf(kind) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
