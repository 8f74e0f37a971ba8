/*
 * Passes a stream's metadata result for one audio item to the activity; on error codes -3 or -1 it
 * stores the stream URL in the activity.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoLoadCallback implements MediaLoader.LoadCallback {
	final Audio39419 activity;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio39419 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata m) {
		activity.showTrackInfo(item, m);
	}

	@Override
	public final void onError(final String streamUrl, final int httpResponseCode) {
		switch (httpResponseCode) {
		case -3:
		case -1:
			activity.lastInvalidHtml = streamUrl;
			break;
		default:
			break;
		}
	}
}
