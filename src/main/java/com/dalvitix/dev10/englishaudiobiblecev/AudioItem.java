package com.dalvitix.dev10.englishaudiobiblecev;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {

	/** The kind of track; the resource arrays' type strings "asset", "remote" and "live" map onto it. */
	public enum Type {
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() { return this == LIVE_STREAM; }

		/** The type for a track type string; anything else than "remote" or "live" is a local asset. */
		static Type fromString(String value) {
			// Null and blanks are accepted and matching ignores case, so " Remote " gives REMOTE
			// and null gives ASSET.
			final String v = value == null ? "" : value.trim();
			if ("remote".equalsIgnoreCase(v))
				return REMOTE;
			if ("live".equalsIgnoreCase(v))
				return LIVE_STREAM;
			return ASSET;
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String duration;
	public String chapter;
	/** Asset name (relative to the playlist folder) or remote URL. */
	public String uri;
	public Type type = Type.ASSET;

	public AudioItem() { }

	/**
	 * Fields must be read in the same order writeToParcel writes them.
	 */
	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		duration = in.readString();
		chapter = in.readString();
		uri = in.readString();
		// valueOf throws on a name that is not a Type. writeToParcel writes type.name(), so type
		// must not be null when the item is parcelled.
		type = Type.valueOf(in.readString());
	}

	public boolean isAsset() { return type == Type.ASSET; }

	/** A remote file that can be cached/downloaded (not a live stream). */
	public boolean isDownloadable() { return type == Type.REMOTE; }

	/** The uri is a web address worth sharing. */
	public boolean hasShareableUri() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/** Same track: same uri and title. */
	public boolean isSameAs(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so two empty items are the same track.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public static AudioItem empty() { return new AudioItem(); }

	/** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override public int describeContents() { return 0; }

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(duration);
		dest.writeString(chapter);
		dest.writeString(uri);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }
		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
