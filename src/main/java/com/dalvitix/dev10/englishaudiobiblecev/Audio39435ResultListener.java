/*
 * Bridges a MediaLoader load for one AudioItem back to an Audio39435. Success forwards the
 * StreamMetadata with the captured item to showTrackInfo, and failure may store the string
 * argument in lastInvalidTrackInfoUrl.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * An anonymous {@link MediaLoader.LoadCallback} that passes the loaded stream metadata
 * of the current audio item on, and remembers the url of a track whose info could not be loaded
 */

final class Audio39435ResultListener implements MediaLoader.LoadCallback {

	final Audio39435 owner;
 	final AudioItem item;

	/**
	 * Keeps the activity and the item whose stream metadata is being loaded.
	 */
	Audio39435ResultListener(Audio39435 audio39435, AudioItem i) {
		owner = audio39435; item = i;
	}
     
 	@Override
 	public final void onLoaded(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
 	}

 	@Override
 	public final void onError(String s, int i) {
        // Only codes -3 and -1 record the failing url. Any other error code is ignored.
        if(i == -3) {
            // Both branches store the same value; a later error with either code overwrites the
            // earlier one.
            owner.lastInvalidTrackInfoUrl = s;
        } else
        if(i == -1) {
            owner.lastInvalidTrackInfoUrl = s;
        }
 	}
}
