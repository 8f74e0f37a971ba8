package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info dialog from media metadata, using blanks when none came back.
 */
final class Audio39378$17 implements LoadMediaMetadataCallback {
	final Audio39378 this$0;
	final AudioItem val$item;

	Audio39378$17(Audio39378 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onMediaMetadataLoadFinished(TrackMetadata mediametadata) {
		// Dialog 3 is removed before dialog 2 is shown so the two never appear together.
		this$0.removeDialog(3);
		Audio39378.clearTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		if(mediametadata != null) {
			this$0.trackInfoArtist = mediametadata.artist;
			this$0.trackInfoAlbum = mediametadata.album;
			this$0.trackInfoYear = mediametadata.year;
		} else {
			// Blanks rather than nulls so the fields show empty text.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio39378.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		Audio39378.resetTrackInfoFields(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
