/*
 * Records a finished download in a cache index file as a queued foreground service. Each request
 * takes the named map from the in-memory registry, else reads it from its file, else starts an
 * empty one. It then marks the key as a kept, downloaded file at the given path, writes the index
 * back and reports the outcome by local broadcast.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the index file AUDIO_CACHE_FILENAME that is not the
 * current one, and broadcasts SAVED, CANCELLED (the file is gone) or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	static final String PREFIX = AudioCacheLoader.PREFIX;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification goes up in onStartCommand, before the intent is queued for the worker
		// thread.
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "CANCELLED";
		// Any missing extra, or a path whose file no longer exists, leaves the result CANCELLED
		// and skips the write.
		if (fileName != null && key != null && path != null && new File(path).exists()) {
			try {
				// A map from the registry is changed in place, so whoever holds it sees the new
				// entry without reloading.
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				if (map == null) {
					map = AudioCacheLoader.read(this, fileName);
				}
				if (map == null) {
					map = new AudioCacheMap(null);
				}
				map.setPath(key, path);
				map.setFlag(key, true);
				map.setState(key, CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, fileName, map);
				result = "SAVED";
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
