/*
 * Writes one item's metadata result into the owner's shared track-info fields. It first ends the
 * request by closing dialog 3 and clearing the owner's task and pending item. It then copies
 * artist, album and year when metadata exists, resets the rest and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info from the metadata and shows dialog 2.
 */
final class Audio39416MetadataCallback implements MetadataCallback {
 	final Audio39416 owner;
 	final AudioItem item;
 	Audio39416MetadataCallback(final Audio39416 owner, final AudioItem item) {
 		this.owner = owner;
 		this.item = item;
 	}

 	@Override
 	public final void onMetadata(final MediaMetadata metadata) {
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.pendingAudioItem = null;
		owner.infoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings so values from an
		// earlier track do not remain.
		if (metadata != null) {
			// Copied as returned, so empty values in the metadata reach the owner unchanged.
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.infoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.hasTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
 	}
 }
