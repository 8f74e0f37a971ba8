/*
 * Ties a MediaLoader load for one AudioItem to an Audio39424 owner. onLoaded forwards both to
 * showTrackInfo with no check of its own, and onError never shows anything to the user.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Callback for stream metadata loading for a track; it shows the info when loading succeeds and
 * records the resource when loading fails.
 */
final class Audio39424ResultListener implements MediaLoader.LoadCallback {
	final Audio39424 audio;
	final AudioItem item;

	Audio39424ResultListener(Audio39424 playActivity, AudioItem item) {
		this.audio = playActivity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata streamMetadata) {
		audio.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String resourceType, int errorCode) {
		// Only error codes -3 and -1 record the resource type in lastBadHtml; all other codes are
		// ignored.
		if ( errorCode == -3 ||
				errorCode == -1 ) {
			final String shoutcastResource = resourceType;
			// A later error with another code leaves lastBadHtml as it was, so it keeps the last
			// -3 or -1 value.
			audio.lastBadHtml = shoutcastResource;
		}
	}
}
