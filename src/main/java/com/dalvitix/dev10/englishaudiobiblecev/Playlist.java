package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. When shuffleMode is SHUFFLE,
 * next() and previous() follow a shuffled play order made by shuffle(); otherwise they follow the list order.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum LoadMode { AUTOMATIC, MANUAL }

	/** The track type strings of the screens' "track_types" arrays. */
	static final String TYPE_ASSET = "asset";

	public String id;
	public String name;
	public String path;
	/**
	 * Defaults to "" rather than null, and fromJson falls back to "" the same way.
	 */
	public String folder = "";
	public String ownerClassName;
	/** Metadata the playlist managers carry over from the original playlist when they expand it. */
	public String description;
	public String author;
	public String artwork;
	public String category;
	public String language;
	public String version;
	public String copyright;
	public String tracks;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Package-private so the builder and PlaylistFile fill it directly. orderPosition() rebuilds
	 * the play order when the count changes.
	 */
	final List<AudioItem> items = new ArrayList<>();
	/** Play order: item indexes in the order next() visits them (identity unless shuffled). */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	/** True when a track of the screen's arrays is not a local asset ("remote" or "live"), so the manager expands it. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesArrayRes);
		// Only positions present in both arrays count; types without a file are ignored. Types are
		// trimmed and compared ignoring case, so " Asset " is local.
		final int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
		for (int i = 0; i < count; i++) {
			if (!TYPE_ASSET.equalsIgnoreCase(types[i].trim()))
				return true;
		}
		return false;
	}

	/** Housekeeping hook the screens call before comparing playlists; a playlist keeps no shared state, so it has nothing to do. */
	public static void checkState() { }

	public int size() { return items.size(); }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public boolean isValidIndex(int index) { return index >= 0 && index < size(); }

	/** Index of the current track in the list, -1 when there is none. */
	public int getCurrentIndex() { return currentIndex; }

	/**
	 * Out-of-range indexes clear the current track to -1 instead of being clamped.
	 */
	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	/**
	 * Without the -1 check, asking about -1 with no current track would answer true.
	 */
	public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

	/**
	 * Makes the play order: a random order with the current track first when shuffleMode is SHUFFLE, the list
	 * order otherwise.
	 */
	public void shuffle() {
		// Always rebuilt from scratch. Under SEQUENTIAL this resets the order to 0, 1, 2, ...
		order.clear();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(order);
			// The current track goes first so next() visits every other track before the order
			// ends. For example, with current 2, shuffled [3, 2, 0, 1] becomes [2, 3, 0, 1].
			if (currentIndex != -1) {
				order.remove(Integer.valueOf(currentIndex));
				order.add(0, currentIndex);
			}
		}
	}

	private int orderPosition() {
		// A lazy rebuild when the item count changed. Under SHUFFLE this draws a new random order.
		if (order.size() != items.size())
			shuffle();
		// Gives -1 when there is no current track.
		return order.indexOf(currentIndex);
	}

	/**
	 * Moves to the next track in play order; false (and the current track kept) when there is none.
	 * OFF stops at the last track. ALL_TRACKS wraps to the first. ONE_TRACK repeats the current track when the
	 * track ended by itself (AUTOMATIC), while a MANUAL next (the user pressed next) moves on as under OFF: the
	 * user asked for another track, repeating the same one would make the button do nothing.
	 * With no current track, next() starts at the first track of the play order.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		final int pos = orderPosition();
		// With no current track, play starts at the head of the play order, which is random under
		// SHUFFLE.
		if (pos == -1) {
			currentIndex = order.get(0);
			return true;
		}
		// Returns true with currentIndex unchanged, so the caller replays the same track.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC)
			return true;
		if (pos + 1 < order.size()) {
			currentIndex = order.get(pos + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0);
			return true;
		}
		return false;
	}

	/** Moves to the previous track in play order; at the first track it wraps to the last under ALL_TRACKS, otherwise false. */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		final int pos = orderPosition();
		if (pos == -1) {
			currentIndex = order.get(0);
			return true;
		}
		if (pos > 0) {
			currentIndex = order.get(pos - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(order.size() - 1);
			return true;
		}
		return false;
	}

	/** Same playlist (same id), other may be null. */
	public boolean isSamePlaylist(Playlist other) {
		// TextUtils.equals treats two null ids as equal, so two playlists without an id count as
		// the same.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** Same playlist and the same tracks in the same order. */
	public boolean matches(Playlist other) {
		if (!isSamePlaylist(other) || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	/** The two playlists play the same tracks in the same play order (their shuffle orders agree). */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size())
			return false;
		// Called for their side effect: both orders are brought in line with their item counts
		// before being compared.
		orderPosition();
		other.orderPosition();
		for (int i = 0; i < order.size(); i++) {
			if (!AudioItem.areSame(items.get(order.get(i)), other.items.get(other.order.get(i))))
				return false;
		}
		return true;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	public String getUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

	/** Builds a playlist from a screen's four track arrays (file, title, description, type per track). */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public String path;
		public String folder = "";
		public String ownerClassName;
		public String description;
		public String author;
		public String artwork;
		public String category;
		public String language;
		public String version;
		public String copyright;
		public String tracks;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel() and the state queries may run on other threads than
		 * addTracks().
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		/**
		 * The context is not used; the fields are set directly.
		 */
		public PlaylistBuilder(Context context) { }

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** One track per file; a missing title, description or type is empty (type: asset). Stops early once cancelled. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				// Cancelling stops between tracks. The tracks added so far stay, and build() still
				// uses them.
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem item = new AudioItem();
					item.uri = files[i];
					item.title = i < titles.length ? titles[i] : "";
					item.description = i < descriptions.length ? descriptions[i] : "";
					// A missing type falls back to TYPE_ASSET.
					item.type = AudioItem.Type.fromString(i < types.length ? types[i] : TYPE_ASSET);
					items.add(item);
				}
			} finally {
				running = false;
			}
			return this;
		}

		public Playlist build() {
			final Playlist playlist = new Playlist();
			// The screens name their playlist by its path ("<Screen>/playlist_..."): it is the id when none is given.
			playlist.id = id != null ? id : path;
			playlist.name = name;
			playlist.path = path;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.language = language;
			playlist.version = version;
			playlist.copyright = copyright;
			playlist.tracks = tracks;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.loadMode = loadMode;
			playlist.playerState = playerState;
			// The AudioItem objects are shared with the builder, not copied.
			playlist.items.addAll(items);
			// currentIndex is still -1 here, so a SHUFFLE playlist gets a fully random order with
			// no fixed first track.
			playlist.shuffle();
			return playlist;
		}

		public boolean isCancelled() { return cancelled; }

		public void cancel() { cancelled = true; }

		/** Adding tracks right now. */
		public boolean isRunning() { return running; }

		/** Not started adding tracks yet. */
		public boolean isPending() { return !started && !cancelled; }
	}

	/**
	 * Saves a playlist as JSON in the app's files directory and loads it back. load() reads the file and its
	 * lastModified time; read() then hands over the playlist. The managers end an operation from the main thread by
	 * setting state to CANCELLED.
	 */
	public static class PlaylistFile {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile because the managers set CANCELLED from the main thread while load() or save()
		 * runs elsewhere.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Time the file was last written (ms since the epoch), set by load() and save(). */
		public long lastModified;

		private Playlist playlist;
		private String json;

		public PlaylistFile() { }

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. Does nothing once cancelled. */
		public void load(Context context, String fileName) throws IOException {
			// Once cancelled, this returns without reading, and read() then returns null.
			if (!begin())
				return;
			final File file = new File(context.getFilesDir(), fileName);
			try {
				if (!file.isFile())
					throw new FileNotFoundException(file.getPath());
				// Taken before reading, from the file the isFile() check found.
				lastModified = file.lastModified();
				try (InputStream in = context.openFileInput(fileName)) {
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; )
						bytes.write(buffer, 0, n);
					json = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
			} catch (IOException e) {
				fail();
				throw e;
			}
			finish();
		}

		/** The playlist loaded by load() (or given to the constructor). */
		public Playlist read(Context context) throws IOException {
			// Parsed at most once; later calls return the same Playlist.
			if (playlist == null && json != null) {
				try {
					playlist = fromJson(new JSONObject(json));
				} catch (JSONException | IllegalArgumentException e) {
					state = LoaderState.FAILED;
					throw new IOException("Invalid playlist file", e);
				}
			}
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			if (!begin())
				return;
			try {
				// The JSON is built before the file is opened, so a JSONException leaves any old
				// file as it was.
				final byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE replaces the whole file.
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(bytes);
				}
				// Read back from the file system so it matches what load() will later see.
				lastModified = new File(context.getFilesDir(), fileName).lastModified();
			} catch (JSONException e) {
				fail();
				throw new IOException("Cannot write playlist", e);
			} catch (IOException e) {
				fail();
				throw e;
			}
			finish();
		}

		/**
		 * begin, finish and fail are synchronized, and finish and fail only move on from RUNNING.
		 * A CANCELLED set mid-operation is therefore not overwritten by DONE or FAILED.
		 */
		private synchronized boolean begin() {
			if (state == LoaderState.CANCELLED)
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish() {
			if (state == LoaderState.RUNNING)
				state = LoaderState.DONE;
		}

		private synchronized void fail() {
			if (state == LoaderState.RUNNING)
				state = LoaderState.FAILED;
		}

		/** True once the operation was called off (CANCELLED); a completed load or save (DONE) answers false. */
		public boolean isCancelled() { return state == LoaderState.CANCELLED; }

		public boolean isFailed() { return state == LoaderState.FAILED; }

		public boolean isRunning() { return state == LoaderState.RUNNING; }

		public boolean isPending() { return state == LoaderState.PENDING; }

		static JSONObject toJson(Playlist p) throws JSONException {
			final JSONObject o = new JSONObject();
			// org.json's put() with a null value leaves the key out. fromJson's optString
			// fallbacks turn such keys back into null, and folder into "".
			o.put("id", p.id).put("name", p.name).put("path", p.path).put("folder", p.folder)
					.put("ownerClassName", p.ownerClassName).put("description", p.description).put("author", p.author)
					.put("artwork", p.artwork).put("category", p.category).put("language", p.language)
					.put("version", p.version).put("copyright", p.copyright).put("tracks", p.tracks)
					.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
					.put("loadMode", p.loadMode.name()).put("playerState", p.playerState.name())
					.put("currentIndex", p.currentIndex);
			final JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("year", item.year)
						.put("uri", item.uri).put("type", item.type.name()));
			}
			o.put("items", items);
			return o;
		}

		static Playlist fromJson(JSONObject o) throws JSONException {
			final Playlist p = new Playlist();
			p.id = o.optString("id", null);
			p.name = o.optString("name", null);
			p.path = o.optString("path", null);
			p.folder = o.optString("folder", "");
			p.ownerClassName = o.optString("ownerClassName", null);
			p.description = o.optString("description", null);
			p.author = o.optString("author", null);
			p.artwork = o.optString("artwork", null);
			p.category = o.optString("category", null);
			p.language = o.optString("language", null);
			p.version = o.optString("version", null);
			p.copyright = o.optString("copyright", null);
			p.tracks = o.optString("tracks", null);
			// These four keys are required. A missing key throws JSONException and an unknown name
			// throws IllegalArgumentException; read() reports both as IOException.
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
			p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
			final JSONArray items = o.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				final JSONObject j = items.getJSONObject(i);
				final AudioItem item = new AudioItem();
				item.title = j.optString("title", null);
				item.description = j.optString("description", null);
				item.artist = j.optString("artist", null);
				item.album = j.optString("album", null);
				item.year = j.optString("year", null);
				item.uri = j.optString("uri", null);
				// The type must be an exact AudioItem.Type constant name, as toJson writes it.
				item.type = AudioItem.Type.valueOf(j.getString("type"));
				p.items.add(item);
			}
			// Restored before shuffle() so a SHUFFLE playlist starts its new order at the saved
			// track; the play order itself is not stored. An out-of-range index becomes -1.
			p.setCurrentIndex(o.optInt("currentIndex", -1));
			p.shuffle();
			return p;
		}
	}
}
