/*
 * Metadata callback bound to one audio item. When metadata arrives, it ends the pending request on
 * the outer activity and copies the item's title and description, plus any artist, album and year,
 * into the info fields. It then swaps progress dialog 3 for info dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from media metadata, or blanks them when there is none, then opens
 * dialog 2.
 */
final class Audio39373MetadataCallback implements MetadataCallback {
	final AudioItem item;
	final Audio39373 outer; 

	Audio39373MetadataCallback(Audio39373 audio39373, AudioItem audioitem) {
		super();
		outer = audio39373;
		item = audioitem;
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata) {
		// Dialog 3 is closed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// Null metadata gives empty strings rather than nulls for the artist, album and year
		// fields.
		if (mediametadata != null) {
			outer.trackInfoArtist = mediametadata.artist;
			outer.trackInfoAlbum = mediametadata.album;
			outer.trackInfoYear = mediametadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The stream statistics section is always emptied on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
