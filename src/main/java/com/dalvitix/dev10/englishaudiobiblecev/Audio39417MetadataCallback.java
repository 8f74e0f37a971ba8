/*
 * Writes a metadata result for one track into the owner's shared track-info fields and opens
 * dialog 2. Clearing trackInfoTask and pendingItem first makes the owner treat the request as
 * finished, and the result is logged as the metadata path.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39417MetadataCallback
	implements MetadataCallback
{
	final Audio39417 owner;
	final AudioItem track;

	Audio39417MetadataCallback(Audio39417 audio39417, AudioItem audioitem)
	{
		owner = audio39417;
		track = audioitem;
	}

	/**
	 * Dialog 3 is closed before the info dialog 2 opens; missing metadata leaves artist, album and
	 * year empty.
	 */
	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
	    owner.trackInfoTitle = track.title;
	    if (metadata != null)
	    {
			// Copied as returned, so empty values in the metadata stay empty in the dialog.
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true ;
		this.owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
