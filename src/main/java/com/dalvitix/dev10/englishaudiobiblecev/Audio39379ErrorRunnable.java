/*
 * Runs when metadata for an AudioItem cannot be read. It clears the owner's trackInfoTask and
 * pendingItem, blanks artist, album, year and shoutcast, and resets scroll. It then sets
 * showingTrackInfo, opens dialog 2 and logs the AssetFileDescriptor error to Analytics.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39379ErrorRunnable implements Runnable
{
	final Audio39379 audio;
	final AudioItem item;
	
	Audio39379ErrorRunnable(final Audio39379 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Fallback when metadata cannot be read: shows the dialog with only the item's title and
		// description.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
