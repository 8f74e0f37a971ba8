/*
 * Callback that finishes an Audio39392 track-info request once media metadata arrives. It clears
 * the owner's pending task and item, takes artist, album and year from the metadata, and takes the
 * title and description from the item before opening dialog 2. Apart from the metadata fields and
 * the logged label, its steps match Audio39392ErrorRunnable.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info dialog from media metadata and falls back to blank fields when the metadata
 * is null.
 */
final class Audio39392MetadataCallback implements MetadataCallback {

	final Audio39392 owner;
	final AudioItem item;
	
	Audio39392MetadataCallback(Audio39392 audio39392, AudioItem audioitem) {
		
		owner = audio39392;
		
		item = audioitem;
	
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata) {
		
		// The dialog with id 3 is closed before dialog 2 opens with the track info.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = item.title;
		if (mediametadata != null) {
			
			owner.trackInfoArtist = mediametadata.artist;
			owner.trackInfoAlbum = mediametadata.album;
			owner.trackInfoYear = mediametadata.year;
		
		} else {
			
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		
		}
		// Media metadata carries no Shoutcast data, so that field is always blank here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The "MediaMetadata" label separates this outcome in analytics from the error runnable's
		// "Error (AssetFileDescriptor)" label.
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	
	}

}
