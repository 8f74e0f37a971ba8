package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: track-info helper).

/** Reads the tags of a remote file. */
public class RemoteMetadataTask extends TrackInfoTask<String, MediaMetadata> {
	public RemoteMetadataTask(MetadataCallback callback) { }

	@Override
	protected MediaMetadata doInBackground(String... urls) { return null; }
}
