package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: playlist-model helper). Signatures are shared; bodies get replaced.

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum LoadMode { AUTOMATIC, MANUAL }

	public String id;
	public String name;
	public String path;
	public String folder = "";
	public String ownerClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	final List<AudioItem> items = new ArrayList<>();

	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) { return false; }

	/** Housekeeping hook the screens call before comparing playlists. */
	public static void checkState() { }

	public int size() { return items.size(); }
	public AudioItem getItem(int index) { return null; }
	public boolean isValidIndex(int index) { return index >= 0 && index < size(); }
	public int getCurrentIndex() { return -1; }
	public void setCurrentIndex(int index) { }
	public AudioItem getCurrentItem() { return null; }
	public boolean isCurrentIndex(int index) { return false; }
	public void shuffle() { }
	/** Moves to the next track under the repeat and shuffle modes; false when there is none. */
	public boolean next(AdvanceReason reason) { return false; }
	/** Moves to the previous track; false when there is none. */
	public boolean previous() { return false; }
	/** Same playlist (same id), other may be null. */
	public boolean isSamePlaylist(Playlist other) { return false; }
	/** Same playlist and the same tracks in the same order. */
	public boolean matches(Playlist other) { return false; }
	public boolean hasSameOrder(Playlist other) { return false; }
	public int indexOf(AudioItem item) { return -1; }
	public int indexOfUri(String uri) { return -1; }
	public String getUri(int index) { return null; }

	public static class PlaylistBuilder {
		public String id;
		public String name;
		public String path;
		public String folder = "";
		public String ownerClassName;
		public String artwork;
		public String author;
		public String tracks;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public LoadMode loadMode = LoadMode.AUTOMATIC;

		public PlaylistBuilder(Context context) { }
		public PlaylistBuilder(String id, String name) { }
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { return this; }
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
		public Playlist build() { return new Playlist(); }
		public boolean isCancelled() { return false; }
		public void cancel() { }
	}

	public static class PlaylistFile {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long lastModified;

		public PlaylistFile() { }
		public PlaylistFile(Playlist playlist) { }
		public void load(Context context, String fileName) throws IOException { }
		public Playlist read(Context context) throws IOException { return null; }
		public void save(Context context, String fileName) throws IOException { }
		public boolean isDone() { return false; }
		public boolean isFailed() { return false; }
		public boolean isRunning() { return false; }
		public boolean isPending() { return false; }
	}
}
