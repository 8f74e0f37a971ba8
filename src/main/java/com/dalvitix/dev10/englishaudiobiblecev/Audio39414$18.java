package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when track metadata cannot be read: shows dialog 2 with only the item title and
 * description.
 */
final class Audio39414$18 implements Runnable
{
	final Audio39414 BA;
	final AudioItem item;

	Audio39414$18(final Audio39414 ba, AudioItem audioItem)
	{
		BA = ba;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		BA.removeDialog(3);
		Audio39414.access$4500(BA);
		Audio39414.access$4700(BA);
		BA.trackInfoTitle = item.title;
		BA.trackInfoArtist = "";
		BA.trackInfoAlbum = "";
		BA.trackInfoYear = "";
		BA.trackInfoShoutcast = "";
		BA.trackInfoDescription = item.description;
		Audio39414.access$4300(BA);
		BA.showingTrackInfo = true;
		BA.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
