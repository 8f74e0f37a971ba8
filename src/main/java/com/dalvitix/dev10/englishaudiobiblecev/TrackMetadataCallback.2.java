package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track-info fields from loaded metadata and switches from dialog 3 to dialog 2.
 */
final class TrackMetadataCallback implements MetadataCallback
{
	TrackMetadataCallback(Audio39383 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if ( metadata != null ) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoViews();
		audio.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final Audio39383 audio;
	private final AudioItem item;
}
