/*
 * Error path for Audio39397: fills the track-info fields from the item's title and description
 * only, leaves artist, album, year and shoutcast empty, then shows dialog 2 and logs the error
 * source.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39397ErrorRunnable implements Runnable {
	final Audio39397 audio;
	final AudioItem item;
	Audio39397ErrorRunnable(
		final Audio39397 audio,
		final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// The same cleanup as the metadata callback.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each shown track starts with its scroll position at 0.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
