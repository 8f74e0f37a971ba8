/*
 * Leaves the activity in the same state as Audio39432MetadataCallback does with null metadata,
 * except for the logged label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39432ErrorRunnable implements Runnable {

	final Audio39432 outer;
	final AudioItem item;


	Audio39432ErrorRunnable(final Audio39432 audio39432, final AudioItem item) {
		outer = audio39432;
		this.item = item;
	}


	/**
	 * Shows track info from the item alone, with all metadata fields empty, when reading the
	 * file's metadata failed.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// The chained assignment writes the same empty string to artist, album, year and
		// shoutcast, working right to left.
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
