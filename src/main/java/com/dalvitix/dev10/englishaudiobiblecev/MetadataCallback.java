package com.dalvitix.dev10.englishaudiobiblecev;

/** Receives the tags read by AssetTrackInfoTask or RemoteMetadataTask (null when none could be read). */
public interface MetadataCallback {
	/**
	 * Implementations must treat a null argument as "no tags".
	 */
	void onMetadata(MediaMetadata metadata);
}
