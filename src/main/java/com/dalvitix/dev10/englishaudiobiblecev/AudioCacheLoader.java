package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache index file into an AudioCacheMap, publishes it in AudioCacheService's registry
 * under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	static final String PREFIX = "com.dalvitix.dev10.englishaudiobiblecev.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Reads the index file of that name from the app's files dir, or returns null when there is none. */
	static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
		File file = context.getFileStreamPath(fileName);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try {
			// A missing or empty name is reported as FILE_NOT_FOUND without touching the files
			// dir.
			AudioCacheMap map = fileName != null && fileName.length() > 0 ? read(this, fileName) : null;
			if (map != null) {
				// Registered before the broadcast goes out, so a receiver of LOADED can already
				// look the map up.
				AudioCacheService.putCacheMap(fileName, map);
				result = "LOADED";
			} else {
				result = "FILE_NOT_FOUND";
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The result picks the action, e.g. PREFIX + "AudioCacheLoader.broadcast.LOADED".
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		// Receivers' intent filters must list this category to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
		// Passed through unchanged so the receiver decides what to do with the loaded map; absent
		// means false.
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
