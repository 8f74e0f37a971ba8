/*
 * Load callback that ties one AudioItem to an Audio39392 owner. A successful load passes that item
 * and the received stream metadata to owner.showTrackInfo, while a failed load may record the
 * failed URL on the owner.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for the track info of one item; on success it shows that item's info.
 */
final class Audio39392ResultListener implements MediaLoader.LoadCallback {

	final Audio39392 owner;
	final AudioItem item;
	
	Audio39392ResultListener(Audio39392 audio39392, AudioItem audioitem) {
		
		owner = audio39392;
		
		item = audioitem;
	
	}

	@Override
	public final void onLoaded(StreamMetadata streammetadata) {
		
		owner.showTrackInfo(item, streammetadata);
	
	}

	@Override
	public final void onError(String s, int i) {
		
		// Only error codes -3 and -1 record the URL as the last track info URL; other codes are
		// ignored.
		if (i == -3 || i == -1)
			
			owner.lastTrackInfoUrl = s;
	
	}

}
