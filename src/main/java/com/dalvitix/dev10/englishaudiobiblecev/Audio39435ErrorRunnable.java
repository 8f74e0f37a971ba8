/*
 * Runnable that clears the owner's pending lookup state (trackInfoTask and pendingAudioItem) for
 * one captured AudioItem. It then fills the track info fields from the item alone, opens dialog 2
 * and logs an analytics event with the error label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39435ErrorRunnable implements Runnable {

	final Audio39435 owner;
	final AudioItem item;

	Audio39435ErrorRunnable(Audio39435 audio39435, AudioItem i) {
		owner = audio39435; item = i;
	}
	
	@Override
	public final void run() {
		// This is the fallback path: the same dialog is shown with only the item's title and
		// description.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// All other fields are cleared so that nothing from a previous track appears.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// trackInfoScrollY starts at 0 for each newly shown track instead of keeping an earlier
		// value.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
