/*
 * Switches the owner from the progress dialog (id 3) to the track-info dialog (id 2) after an
 * asset-descriptor error. It clears the pending task and item, fills in only the item's title and
 * description, and blanks every other field.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39399ErrorRunnable implements Runnable {
	final Audio39399 owner;
	final AudioItem item;

	Audio39399ErrorRunnable(final Audio39399 audio39399, final AudioItem item) {
		super();
		owner = audio39399;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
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
