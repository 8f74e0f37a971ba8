package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio39406 outer;
	final AudioItem item;
	TrackInfoMetadataCallback(Audio39406 outer, AudioItem item) { this.outer = outer; this.item = item; }
	
	@Override
	public final void onMetadataRetrieved(MediaMetadata metadata) {
		// Closes dialog 3 before opening dialog 2 with the track details.
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;	// track title
		// Without metadata, empty strings are used so fields from an earlier track are not shown.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;	// artist
			outer.trackInfoAlbum = metadata.album;	// album
			outer.trackInfoYear = metadata.year;	// year
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always blank here; this path never has Shoutcast data.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
