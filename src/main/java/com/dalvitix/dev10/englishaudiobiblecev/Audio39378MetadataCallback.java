/*
 * Callback for one AudioItem that ends the pending request on the owner. It copies artist, album
 * and year when metadata is present, always takes title and description from the item, and opens
 * dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info dialog from media metadata, using blanks when none came back.
 */
final class Audio39378MetadataCallback implements MetadataCallback {
	final Audio39378 owner;
	final AudioItem item;

	Audio39378MetadataCallback(Audio39378 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata) {
		// Dialog 3 is removed before dialog 2 is shown so the two never appear together.
		owner.removeDialog(3);
		// Clearing infoTask and pendingItem marks the request as finished before the dialog is
		// shown.
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if(mediametadata != null) {
			owner.trackInfoArtist = mediametadata.artist;
			owner.trackInfoAlbum = mediametadata.album;
			owner.trackInfoYear = mediametadata.year;
		} else {
			// Blanks rather than nulls so the fields show empty text.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scrolling restarts at the top for each new track.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}

}
