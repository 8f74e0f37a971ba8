/*
 * Holds the owner and item for one MediaLoader request. onLoaded calls showTrackInfo with both and
 * the stream metadata. onError can only write the owner's lastInvalidPage field and closes no
 * dialog.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback that passes the metadata for one item back to the activity.
 */
final class Audio39409ResultListener implements MediaLoader.LoadCallback {

	final Audio39409 owner;
	final AudioItem item;
	
	Audio39409ResultListener(Audio39409 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onLoaded(StreamMetadata streammetadata) {
		owner.showTrackInfo(item, streammetadata);
	}
	
	@Override
	public final void onError(String s, int i) {
		//Remember the page only for these error codes
		if (i == -3 || i == -1) {
			owner.lastInvalidPage = s;
		}
	}
}
