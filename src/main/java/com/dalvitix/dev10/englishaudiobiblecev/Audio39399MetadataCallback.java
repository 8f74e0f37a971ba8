package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39399MetadataCallback implements MetadataCallback {
	final /* synthetic */ Audio39399 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio39399MetadataCallback(final Audio39399 audio39399, final AudioItem item) {
		super();
		this$0 = audio39399;
		val$item = item;
	}

	/**
	 * Fills the track info fields from the metadata and then shows dialog 2. A null result leaves
	 * only the item's own title and description.
	 */
	@Override
	public final void onMetadata(final MediaMetadata mediaMetadata) {
		// The dialog with id 3 is removed before the info dialog is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (mediaMetadata != null) {
			this$0.trackInfoArtist = mediaMetadata.artist;
			this$0.trackInfoAlbum = mediaMetadata.album;
			this$0.trackInfoYear = mediaMetadata.year;
		}
		else {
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
