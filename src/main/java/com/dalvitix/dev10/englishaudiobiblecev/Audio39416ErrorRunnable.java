/*
 * Ends the owner's info request, closing dialog 3 and clearing its task and pending item, then
 * fills the track-info fields from the item alone and shows dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback used when metadata could not be read: shows track info with only the title and
 * description.
 */
final class Audio39416ErrorRunnable implements Runnable {
	final Audio39416 owner;
	final AudioItem item;
	Audio39416ErrorRunnable(final Audio39416 owner,final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.pendingAudioItem = null;
		owner.infoTitle = item.title;
		// Blanked rather than left alone, so no value from an earlier track survives into the
		// dialog.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.infoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.hasTrackInfo = true;
		owner.showDialog(2);
		// Labelled separately from the metadata path so analytics can tell the two cases apart.
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
