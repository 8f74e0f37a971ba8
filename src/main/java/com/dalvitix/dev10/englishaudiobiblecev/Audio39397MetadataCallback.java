/*
 * Turns the metadata read for one item into Audio39397's track-info fields and opens dialog 2.
 * Title and description always come from the item, while artist, album and year come from the
 * metadata when it is present.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39397MetadataCallback implements MetadataCallback {
	final Audio39397 audio;
	final AudioItem item;
	Audio39397MetadataCallback(
		final Audio39397 audio,
		final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadata(final MediaMetadata metadata) {
		// Dialog 3 is removed and the pending task and item are cleared first.
		audio.removeDialog(3);
		// Both are set to null so the owner no longer holds the finished lookup.
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// When the metadata is null, the artist, album and year become empty strings rather than
		// null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blanked on every path through this callback.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The label "MediaMetadata" marks the track info as coming from this callback, unlike the
		// error path, which sends its own label.
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
