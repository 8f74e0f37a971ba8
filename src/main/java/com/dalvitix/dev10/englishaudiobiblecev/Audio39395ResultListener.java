/*
 * Load callback for one item's stream lookup: a success forwards the item and its stream metadata
 * to the owner's showTrackInfo, and a failure can only store the message on the owner.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39395ResultListener implements MediaLoader.LoadCallback
{
	final Audio39395 owner;
	
	final AudioItem item;
	
	Audio39395ResultListener(Audio39395 audio39395, AudioItem audioitem)
	{
		owner = audio39395;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata streammetadata)
	{
		// The item captured at construction, not the owner's pending item, is what gets shown.
		owner.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only for codes -3 and -1 is the message kept in lastBadHtml; every other error is
		// ignored.
		if (i == -3 || i == -1) 
        {
            owner.lastBadHtml = s;
        }
	}
}
