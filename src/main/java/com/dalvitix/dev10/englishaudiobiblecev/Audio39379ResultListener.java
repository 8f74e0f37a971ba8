/*
 * Adapts a MediaLoader load callback to an Audio39379 activity for one item. A successful load is
 * passed with that item to showTrackInfo, and two error codes store the returned HTML in the
 * activity's lastBadHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39379ResultListener implements MediaLoader.LoadCallback
{
	final Audio39379 audio;
	final AudioItem item;
	
	Audio39379ResultListener(final Audio39379 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final StreamMetadata mm)
	{
		audio.showTrackInfo(item, mm);
	}
	
	@Override
	public final void onError(final String html, final int status)
	{
		// Only these two status codes keep the returned HTML for later use; other errors are
		// ignored.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	}
}
