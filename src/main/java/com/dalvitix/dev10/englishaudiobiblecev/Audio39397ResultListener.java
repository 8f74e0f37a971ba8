/*
 * Passes a MediaLoader outcome for one item to Audio39397: a successful load hands the item and
 * the stream metadata to fetchTrackInfo, while an error can only update lastInvalidInfoUrl.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39397ResultListener implements MediaLoader.LoadCallback {
	final Audio39397 audio;
	final AudioItem item;
	Audio39397ResultListener(
		final Audio39397 audio,
		final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onLoaded(final StreamMetadata metadata) {
		audio.fetchTrackInfo(item, metadata);
	}
	@Override
	public final void onError(final String url, final int code) {
		// The URL is remembered only for error codes -3 and -1; any other code leaves
		// lastInvalidInfoUrl unchanged.
		if (code == -3 || code == -1)
			audio.lastInvalidInfoUrl = url;
	}
}
