/*
 * Runnable that, on an Audio39424 owner, closes dialog 3, clears metadataTask and trackInfoItem,
 * and fills the track-info fields from the item alone. It then opens dialog 2 at scroll 0, and the
 * analytics event records this as the AssetFileDescriptor error path.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback for a track whose file descriptor could not be opened: it shows the track info with
 * only the item's title and description.
 */
final class Audio39424ErrorRunnable implements Runnable {
	final Audio39424 audio;
	final AudioItem item;

	Audio39424ErrorRunnable(Audio39424 playActivity, AudioItem item) {
		this.audio = playActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
