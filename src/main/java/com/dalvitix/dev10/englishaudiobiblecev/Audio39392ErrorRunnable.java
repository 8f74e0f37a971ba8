/*
 * Runnable that ends an Audio39392 track-info request without metadata. It closes dialog 3, clears
 * the owner's pending task and item, fills the track-info fields from the item's title and
 * description alone, and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback track info built only from the item's own title and description, with every metadata
 * field blank.
 */
final class Audio39392ErrorRunnable implements Runnable {

	final Audio39392 owner;
	final AudioItem item;
	
	Audio39392ErrorRunnable(Audio39392 audio39392, AudioItem audioitem) {
		
		owner = audio39392;
		
		item = audioitem;
	
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		// Clearing the task and the pending item before dialog 2 opens marks the request as
		// finished on the owner.
		owner.trackInfoTask = null;
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset is reset to 0, so the new info starts at the top instead of where an
		// earlier dialog was left.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	
	}

}
