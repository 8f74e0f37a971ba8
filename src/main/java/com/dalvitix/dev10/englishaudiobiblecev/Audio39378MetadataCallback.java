package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info dialog from media metadata, using blanks when none came back.
 */
final class Audio39378MetadataCallback implements MetadataCallback {
	final Audio39378 this$0;
	final AudioItem val$item;

	Audio39378MetadataCallback(Audio39378 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata) {
		// Dialog 3 is removed before dialog 2 is shown so the two never appear together.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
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
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}

}
