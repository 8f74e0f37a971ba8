/*
 * Metadata callback for one Audio39430 item. It removes dialog 3, clears infoTask and pendingItem,
 * and copies the item's title and description plus the metadata's artist, album and year into the
 * owner. Shoutcast is always blank and the scroll offset is reset to 0, and then the
 * "MediaMetadata" event is logged.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

// Shows the track info dialog once the metadata lookup has finished
final class Audio39430MetadataCallback implements MetadataCallback {
	Audio39430MetadataCallback(Audio39430 owner, AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onMetadata(MediaMetadata resource) {

		// Dialog 3 is dismissed before dialog 2 opens with the new track info.
		owner.removeDialog(3);
		// Both references are nulled on this path and in the error runnable, so each outcome ends
		// with neither set.
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// With no metadata the fields are set to empty strings, so the previous track's values are
		// not shown.
		if (resource != null) {
			owner.trackInfoArtist = resource.artist;
			owner.trackInfoAlbum = resource.album;
			owner.trackInfoYear = resource.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// All trackInfo fields are set before the dialog is shown, so it reads the current values.
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}

	final AudioItem item;
	final Audio39430 owner;
}
