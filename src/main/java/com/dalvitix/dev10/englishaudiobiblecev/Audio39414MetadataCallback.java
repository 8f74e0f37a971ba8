package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from metadata, or blanks them when it is null, then shows dialog 2
 * in place of dialog 3.
 */
final class Audio39414MetadataCallback implements MetadataCallback
{
	final Audio39414 BA;
	final AudioItem item;

	Audio39414MetadataCallback(final Audio39414 ba, AudioItem audioItem)
	{
		BA = ba;
		item = audioItem;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		BA.removeDialog(3);
		BA.infoTask = null;
		BA.pendingItem = null;
		BA.trackInfoTitle = item.title;
		if (metadata != null)
		{
			BA.trackInfoArtist = metadata.artist;
			BA.trackInfoAlbum = metadata.album;
			BA.trackInfoYear = metadata.year;
		}
		else
		{
			BA.trackInfoArtist = "";
			BA.trackInfoAlbum = "";
			BA.trackInfoYear = "";
		}
		BA.trackInfoShoutcast = "";
		BA.trackInfoDescription = item.description;
		BA.trackInfoScrollY = 0;
		// Set before the dialog is shown so the flag is already true when dialog 2 is created.
		BA.showingTrackInfo = true;
		BA.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
