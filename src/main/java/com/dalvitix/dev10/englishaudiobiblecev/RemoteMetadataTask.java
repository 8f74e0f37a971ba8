/*
 * Reads a remote file's title, artist, album and year on a background thread. The result goes to
 * the callback on the main thread through TrackInfoTask's deliver. It is null when the read fails
 * or the file has no tags.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/** Reads the tags of a remote file. */
public class RemoteMetadataTask extends TrackInfoTask<String, MediaMetadata> {
	private static final String TAG = "RemoteMetadataTask";

	private final MetadataCallback callback;

	public RemoteMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected MediaMetadata doInBackground(String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is used.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to read the tags of " + urls[0], e);
			return null;
		} finally {
			// The retriever is released on success, on failure and after the null return alike.
			release(retriever);
		}
	}

	@Override
	protected void deliver(MediaMetadata result) {
		callback.onMetadata(result);
	}
}
