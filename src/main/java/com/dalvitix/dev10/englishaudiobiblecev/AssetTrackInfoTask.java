/*
 * Reads the metadata tags of one asset file through MediaMetadataRetriever and passes the result
 * to the MetadataCallback given at construction. The result is null when the tags could not be
 * read.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

/** Reads the tags of an asset file. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {
	private static final String TAG = "AssetTrackInfoTask";

	private final MetadataCallback callback;

	public AssetTrackInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
		final AssetFileDescriptor fd = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the retriever to this asset's span inside the
			// descriptor's file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to read the tags of the asset", e);
			return null;
		} finally {
			// This runs on success and on failure, so the retriever is released even when
			// setDataSource throws.
			release(retriever);
		}
	}

	@Override
	protected void deliver(MediaMetadata result) {
		callback.onMetadata(result);
	}
}
