package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog with only the item's own title and description when its metadata
 * could not be read.
 */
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
		audio.resetTrackInfoState();
		// Runs before the fields are set here, unlike in TrackInfoMetadataCallback.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
