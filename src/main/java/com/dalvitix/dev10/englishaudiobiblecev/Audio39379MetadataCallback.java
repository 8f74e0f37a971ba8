/*
 * Receives the metadata found for one track of an Audio39379 screen and copies it into that
 * activity's track info fields. The constructor pairs the activity with the item that was asked
 * about. onMetadata then clears the pending lookup state, takes title and description from the
 * item and artist, album and year from the metadata, and swaps dialog 3 for dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39379MetadataCallback implements MetadataCallback
{
	final Audio39379 audio;
	final AudioItem item;
	
	Audio39379MetadataCallback(final Audio39379 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final MediaMetadata mm)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year left blank.
		if (mm != null) {
			audio.trackInfoArtist = mm.artist;
			audio.trackInfoAlbum = mm.album;
			audio.trackInfoYear = mm.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
