package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap published in AudioCacheService's registry under FILENAME to that index
 * file and broadcasts SAVED, CANCELLED (no map to save) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String PREFIX = AudioCacheLoader.PREFIX;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Writes the map to a new file first and then puts it in place of the index file. */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
		File file = context.getFileStreamPath(fileName);
		File dir = file.getParentFile();
		dir.mkdirs();
		// The temp file goes in the index file's own folder so that renameTo stays on one
		// filesystem. createTempFile rejects a prefix shorter than three characters, so fileName
		// must have at least three.
		File temp = File.createTempFile(fileName, ".tmp", dir);
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
			try {
				out.writeObject(map);
			} finally {
				// Closed before the rename so that every byte has reached the temp file before it
				// takes the index file's place.
				out.close();
			}
			// renameTo reports failure by returning false, not by throwing. On success the index
			// file is replaced whole, so a reader never sees a half-written map.
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			// After a successful rename the temp file is gone and this does nothing. After any
			// failure it removes the leftover.
			temp.delete();
		}
	}

	/** A foreground service notification, as the service is started with startForegroundService. */
	static void startForeground(android.app.Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued for onHandleIntent, so the
		// foreground call comes in time after startForegroundService.
		startForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "CANCELLED";
		if (map != null) {
			try {
				write(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				// Only an IOException becomes ERROR. Any other exception thrown by write escapes
				// the handler.
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
