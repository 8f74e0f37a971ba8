package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info from the metadata and shows dialog 2.
 */
final class Audio39416$17 implements MetadataCallback {
 	final Audio39416 owner;
 	final AudioItem item;
 	Audio39416$17(final Audio39416 owner, final AudioItem item) {
 		this.owner = owner;
 		this.item = item;
 	}

 	@Override
 	public final void onMetadata(final MediaMetadata metadata) {
		owner.removeDialog(3);
		Audio39416.access$4500(owner);
		owner.infoTitle = item.title;
		// Without metadata, artist, album and genre are set to empty strings so values from an
		// earlier track do not remain.
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoGenre = metadata.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio39416.access$4300(owner);
		owner.hasTrackInfo = true;
 		Audio39416.access$4700(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
 	}
 }
