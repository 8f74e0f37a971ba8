/*
 * Metadata callback that removes dialog 3 and clears the pending task and item on the given
 * Audio39376. It fills the track-info fields from the item, plus artist, album and year from the
 * metadata when present, then shows dialog 2 and logs an event.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final AudioItem item;
	final Audio39376 audio;
	
	TrackInfoMetadataCallback(Audio39376 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			// No metadata: leave these fields blank.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// This path always leaves the shoutcast field blank, whether or not metadata arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
