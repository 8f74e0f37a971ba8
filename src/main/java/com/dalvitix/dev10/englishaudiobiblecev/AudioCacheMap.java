package com.dalvitix.dev10.englishaudiobiblecev;

import android.webkit.URLUtil;

import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: for each URL the cached file, its state, its kept flag and its resume position.
 * It is written to and read from the index files by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface DeleteCallback {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Not serialized: a map read back from a file has no callbacks until they are set again.
	 */
	transient DeleteCallback deleteCallback;
	transient CacheStatusCallback statusCallback;
	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Callers must hold this map's lock. Any setter makes the URL known.
	 */
	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	/** A copy of the entry, or an empty entry for an unknown URL. */
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A copy, so callers cannot change a stored entry outside the lock.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean isKnown(String fromUri) {
		return fromUri != null && items.containsKey(fromUri);
	}

	public synchronized boolean hasPath(String fromUri) {
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null && item.fileName != null && item.fileName.length() > 0;
	}

	public synchronized String getPath(String fromUri) {
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null && item.fileName != null ? item.fileName : "";
	}

	public synchronized void setPath(String fromUri, String path) {
		obtain(fromUri).fileName = path;
	}

	public synchronized CacheState getState(String fromUri) {
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item.state : CacheState.NONE;
	}

	public void setState(String fromUri, CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(fromUri);
			changed = item.state != state;
			item.state = state;
		}
		// Read once and called outside the lock, and only when the state actually changed.
		CacheStatusCallback callback = statusCallback;
		if (changed && callback != null) {
			callback.onStatusChanged(fromUri, state);
		}
	}

	public synchronized void setFlag(String fromUri, boolean flag) {
		obtain(fromUri).cached = flag;
	}

	public synchronized void setProgress(String fromUri, int value) {
		obtain(fromUri).progress = value;
	}

	/** Directory of the cached audio files. */
	public String getDirectory() {
		File dir = CacheSettings.getDirectory();
		return dir != null ? dir.getAbsolutePath() : "";
	}

	/** A file path in the cache directory for the URL: a hash of the URL keeps equal names apart. */
	public String makePath(String fromUri) {
		String name = URLUtil.guessFileName(fromUri, null, null);
		// A URL ending in "john3.mp3" gives "<hex of its hashCode>_john3.mp3" in the cache
		// directory.
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Takes over the other map's entries. An entry of the other map replaces this one unless it has
	 * no file and this one has. A file of a replaced entry that no entry uses any more is deleted.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		// The other map is copied under its own lock before this lock is taken, so the two locks
		// are never held together.
		synchronized (other) {
			theirs = new HashMap<>();
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				theirs.put(entry.getKey(), entry.getValue().copy());
			}
		}
		HashMap<String, String> orphans = new HashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				boolean theirsHasFile = item.fileName != null && item.fileName.length() > 0;
				boolean mineHasFile = mine != null && mine.fileName != null && mine.fileName.length() > 0;
				if (mine == null || theirsHasFile || !mineHasFile) {
					// In this branch mine can have a file only if theirs has one too, so a
					// different name orphans mine.
					if (mineHasFile && !mine.fileName.equals(item.fileName)) {
						orphans.put(entry.getKey(), mine.fileName);
					}
					items.put(entry.getKey(), item);
				}
			}
		}
		for (final Map.Entry<String, String> orphan : orphans.entrySet()) {
			// Deletion runs outside the lock, and only for files still on disk.
			if (new File(orphan.getValue()).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onComplete(boolean success) {
						DeleteCallback callback = deleteCallback;
						if (callback != null) {
							callback.onDeleted(orphan.getKey(), orphan.getValue(), success);
						}
					}
				}).execute(orphan.getValue());
			}
		}
	}

	/**
	 * Serializing under the lock keeps setters from changing items mid-write.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
