/*
 * Runnable that completes a track info request on an Audio39440 from the captured AudioItem alone.
 * Dialog 3 is closed and trackInfoTask and pendingAudioItem are cleared. Title and description
 * come from the item and the other fields are emptied before dialog 2 opens.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows the item's title and description when reading the asset fails.
 */
final class Audio39440ErrorRunnable implements Runnable {
	final Audio39440 audio;
    final AudioItem item;

    Audio39440ErrorRunnable(final Audio39440 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
    	this.audio.removeDialog(3);

		this.audio.trackInfoTask = null;
		this.audio.pendingAudioItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);

		// The label marks this as the error path in analytics.
		Analytics.logDetail("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
    }
}
