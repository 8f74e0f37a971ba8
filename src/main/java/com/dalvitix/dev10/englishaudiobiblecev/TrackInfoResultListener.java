/*
 * Load callback that passes loaded stream metadata to showTrackInfo for the stored item, and on
 * error records the failed URL only for reasons -3 and -1.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoResultListener implements MediaLoader.LoadCallback
{
	final AudioItem item;
	final Audio39376 audio;
	
	TrackInfoResultListener(Audio39376 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int reason)
	{
		// Remember the URL for these two failure reasons.
		if (reason == -3 || reason == -1)
			audio.lastInvalidHtml = url;
	}
}
