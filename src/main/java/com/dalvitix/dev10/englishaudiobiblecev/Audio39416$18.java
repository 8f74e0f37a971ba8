package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback used when metadata could not be read: shows track info with only the title and
 * description.
 */
final class Audio39416$18 implements Runnable {
	final Audio39416 owner;
	final AudioItem item;
	Audio39416$18(final Audio39416 owner,final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio39416.access$4500(owner);
 		Audio39416.access$4700(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio39416.access$4300(owner);
		owner.hasTrackInfo = true;
		owner.showDialog(2);
		// Labelled separately from the metadata path so analytics can tell the two cases apart.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
