/*
 * Runnable that clears the pending task and item on the given Audio39376, removes dialog 3, fills
 * the track-info fields with only the item's title and description, shows dialog 2 and logs an
 * event.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final AudioItem item;
	final Audio39376 audio;
	
	ShowTrackInfoErrorRunnable(Audio39376 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Resetting the scroll makes the dialog open at its top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
