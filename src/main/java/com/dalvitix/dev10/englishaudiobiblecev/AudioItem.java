package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: playlist-model helper). Signatures are shared; bodies get replaced.

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {

	/** The kind of track; the resource arrays' type strings map onto it. */
	public enum Type {
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() { return this == LIVE_STREAM; }
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** Asset name (relative to the playlist folder) or remote URL. */
	public String uri;
	public Type type = Type.ASSET;

	public AudioItem() { }

	public boolean isAsset() { return type == Type.ASSET; }
	/** A remote file that can be cached/downloaded (not a live stream). */
	public boolean isDownloadable() { return false; }
	/** The uri is a web address worth sharing. */
	public boolean hasShareableUri() { return false; }
	public boolean isSameAs(AudioItem other) { return false; }

	public static AudioItem empty() { return new AudioItem(); }
	public static boolean areSame(AudioItem a, AudioItem b) { return false; }

	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) { }

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
		@Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
