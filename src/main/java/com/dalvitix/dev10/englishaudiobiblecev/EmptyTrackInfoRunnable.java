/*
 * Fills the track info fields of an Audio39383 from an AudioItem's title and description alone,
 * leaving artist, album, year and shoutcast empty. It then clears the pending task and track,
 * replaces dialog 3 with dialog 2, and logs the event.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class EmptyTrackInfoRunnable implements Runnable
{
	EmptyTrackInfoRunnable (final Audio39383 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run () {

		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrack = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		// The scroll position is reset so the info opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);

		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final Audio39383 audio;
	private final AudioItem item;
}
