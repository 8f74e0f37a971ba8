/*
 * Connects a MediaLoader load for one item to the Audio39414 activity. Loaded stream metadata goes
 * to owner.loadTrackInfo together with the stored item, and some errors leave their text in
 * owner.lastBadHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback bound to one item; passes loaded stream metadata back to the activity for that
 * item.
 */
final class Audio39414ResultListener implements MediaLoader.LoadCallback
{
	final Audio39414 owner;
	final AudioItem item;

	Audio39414ResultListener(final Audio39414 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata)
	{
		// The metadata is forwarded as received, without any null check.
		owner.loadTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String html, int errCode)
	{
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if ((errCode == -3) || (errCode == -1))
			owner.lastBadHtml = html;
	}
}
