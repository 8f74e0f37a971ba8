package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Used when metadata cannot be read; it shows only the title and description from the item.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio39406 outer;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio39406 outer, AudioItem item) { this.outer = outer; this.item = item; }
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		// Runs before the fields are assigned, unlike TrackInfoMetadataCallback, which refreshes
		// after them.
		outer.refreshTrackInfo();
		outer.trackInfoTitle = item.title;	// track title
		outer.trackInfoArtist = "";	// artist
		outer.trackInfoAlbum = "";	// album
		outer.trackInfoYear = "";	// year
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
