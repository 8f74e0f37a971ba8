package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when track metadata cannot be read: shows dialog 2 with only the item title and
 * description.
 */
final class Audio39414ErrorRunnable implements Runnable
{
	final Audio39414 BA;
	final AudioItem item;

	Audio39414ErrorRunnable(final Audio39414 ba, AudioItem audioItem)
	{
		BA = ba;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		BA.removeDialog(3);
		BA.infoTask = null;
		BA.pendingItem = null;
		BA.trackInfoTitle = item.title;
		BA.trackInfoArtist = "";
		BA.trackInfoAlbum = "";
		BA.trackInfoYear = "";
		BA.trackInfoShoutcast = "";
		BA.trackInfoDescription = item.description;
		BA.trackInfoScrollY = 0;
		BA.showingTrackInfo = true;
		BA.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
