/*
 * Completes a metadata lookup for one AudioItem on the Audio39414 activity. It clears the lookup
 * state, takes title and description from the item and artist, album and year from the metadata
 * when present, then opens dialog 2 and logs the MediaMetadata path.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from metadata, or blanks them when it is null, then shows dialog 2
 * in place of dialog 3.
 */
final class Audio39414MetadataCallback implements MetadataCallback
{
	final Audio39414 owner;
	final AudioItem item;

	Audio39414MetadataCallback(final Audio39414 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null)
		{
			// Copied unchanged, so a null field in the metadata reaches the dialog state as null.
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast text does not come from MediaMetadata and is blanked on every call.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before the dialog is shown so the flag is already true when dialog 2 is created.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
