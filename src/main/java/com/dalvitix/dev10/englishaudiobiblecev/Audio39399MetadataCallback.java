/*
 * Receives the metadata read for one item and hands it to the owner's track-info dialog in place
 * of the progress dialog. It logs MediaMetadata as the source.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39399MetadataCallback implements MetadataCallback {
	final Audio39399 owner;
	final AudioItem item;

	Audio39399MetadataCallback(final Audio39399 audio39399, final AudioItem item) {
		super();
		owner = audio39399;
		this.item = item;
	}

	/**
	 * Fills the track info fields from the metadata and then shows dialog 2. A null result leaves
	 * only the item's own title and description.
	 */
	@Override
	public final void onMetadata(final MediaMetadata mediaMetadata) {
		// The dialog with id 3 is removed before the info dialog is shown.
		owner.removeDialog(3);
		// Clearing the task and item marks the lookup as finished before the info dialog opens.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (mediaMetadata != null) {
			owner.trackInfoArtist = mediaMetadata.artist;
			owner.trackInfoAlbum = mediaMetadata.album;
			owner.trackInfoYear = mediaMetadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This field is blanked on both paths because the metadata supplies only artist, album and
		// year.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
