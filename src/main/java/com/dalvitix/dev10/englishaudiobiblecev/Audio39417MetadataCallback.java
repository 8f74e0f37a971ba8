package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39417MetadataCallback
	implements MetadataCallback
{
	final Audio39417 this$0;
	final AudioItem track;

	Audio39417MetadataCallback(Audio39417 audio39417, AudioItem audioitem)
	{
		this$0 = audio39417;
		track = audioitem;
	}

	/**
	 * Dialog 3 is closed before the info dialog 2 opens; missing metadata leaves artist, album and
	 * year empty.
	 */
	@Override
	public final void onMetadata(MediaMetadata metadata)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
	    this$0.trackInfoTitle = track.title;
	    if (metadata != null)
	    {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true ;
		this.this$0.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
