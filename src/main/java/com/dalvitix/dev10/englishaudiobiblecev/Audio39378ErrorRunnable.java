/*
 * Clears the owner's infoTask and pendingItem, blanks artist, album, year and shoutcast, and
 * resets scroll. It then sets showingTrackInfo, opens dialog 2 and logs the AssetFileDescriptor
 * error to Analytics.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when metadata cannot be read: shows the dialog with only the item's title and
 * description.
 */
final class Audio39378ErrorRunnable implements Runnable {
	final Audio39378 owner;
	final AudioItem item;
	Audio39378ErrorRunnable(Audio39378 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
