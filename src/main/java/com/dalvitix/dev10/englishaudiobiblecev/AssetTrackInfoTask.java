package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: track-info helper).

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset file. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {
	public AssetTrackInfoTask(MetadataCallback callback) { }

	@Override
	protected MediaMetadata doInBackground(AssetFileDescriptor... files) { return null; }
}
