package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;

import java.io.File;

/** Cache settings. The cache directory is known once AudioCacheService has started. */
public final class CacheSettings {
	/**
	 * Volatile because init() writes it and other threads read it. It is null until init() has
	 * run.
	 */
	private static volatile File directory;

	private CacheSettings() { }

	/** Sets the directory of the cached audio files below the app's cache dir. */
	static void init(Context context) {
		directory = new File(context.getCacheDir(), "audio");
	}

	static File getDirectory() { return directory; }

	public static boolean isCacheEnabled() { return true; }
	public static boolean isAutoDownloadEnabled() { return true; }

	/** True when the cache directory is known and can be written. */
	public static boolean isStorageAvailable() {
		File dir = directory;
		// Creates the directory on demand, so this check has a side effect. It is false before
		// init().
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}
}
