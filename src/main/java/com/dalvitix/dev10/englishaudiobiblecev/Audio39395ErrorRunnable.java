/*
 * Runnable run when metadata cannot be read: it closes dialog 3, clears the owner's metadata task
 * and pending item, fills the track info from the item alone and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39395ErrorRunnable implements Runnable
{
	final Audio39395 owner;
	final AudioItem item;
	
	Audio39395ErrorRunnable(Audio39395 audio39395, AudioItem audioitem)
	{
		owner = audio39395;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This is the fallback when metadata could not be read; only the item's own title and
		// description are shown.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Cleared so the dialog does not show fields left over from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), so the owner already records the dialog as open
		// when it appears.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
