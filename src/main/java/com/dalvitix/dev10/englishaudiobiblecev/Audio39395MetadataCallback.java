/*
 * Metadata callback for one item: dialog 3 is closed, the owner's metadata task and pending item
 * are cleared, artist, album and year are copied when metadata arrived, title and description come
 * from the item, and dialog 2 is opened with the scroll offset reset to 0.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39395MetadataCallback implements MetadataCallback
{
	final Audio39395 owner;
	final AudioItem item;
	
	Audio39395MetadataCallback(Audio39395 audio39395, AudioItem audioitem)
	{
		owner = audio39395;
		item = audioitem;
	}
	
	@Override
	public final void onMetadata(MediaMetadata mediametadata)
	{
		// Closes dialog 3 before track info dialog 2 is filled in and shown.
		owner.removeDialog(3);
		// Both pending references are cleared first, since the lookup they describe has now
		// finished.
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// When there is no metadata the fields are blanked, so values from an earlier track are
		// not shown.
		if (mediametadata != null)
		{
			owner.trackInfoArtist = mediametadata.artist;
			owner.trackInfoAlbum = mediametadata.album;
			owner.trackInfoYear = mediametadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blanked here, because this path never supplies a shoutcast value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
