/*
 * Metadata callback for one Audio39432 item. It clears trackInfoTask and pendingItem, copies the
 * item's title and description, blanks shoutcast, resets the scroll to 0 and sets showingTrackInfo
 * before showDialog(2), then logs "MediaMetadata".
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39432MetadataCallback implements MetadataCallback {

	final Audio39432 outer;
	final AudioItem item;


	Audio39432MetadataCallback(final Audio39432 audio39432, final AudioItem item) {
		outer = audio39432;
		this.item = item;
	}


	/**
	 * Closes dialog 3 and opens dialog 2 filled from the item and, when present, its metadata.
	 */
	@Override
	public final void onMetadata(final MediaMetadata metadata) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;

		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}

}
