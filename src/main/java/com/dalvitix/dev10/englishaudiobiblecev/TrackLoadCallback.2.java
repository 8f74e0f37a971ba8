package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback that shows track info for one item on success and may record the error text on
 * failure.
 */
final class TrackLoadCallback implements MediaLoader.LoadCallback
{
	TrackLoadCallback (final Audio39383 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded (StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError (String error_message, int previously_invalid_urls_count) {
		// Only the -3 and -1 codes record the message; any other code is ignored.
		if ( previously_invalid_urls_count == -3
				|| previously_invalid_urls_count == -1 )
		{
			audio.lastInvalidHtml = error_message;
		}
	}

	private final Audio39383 audio;
	private final AudioItem item;
}
