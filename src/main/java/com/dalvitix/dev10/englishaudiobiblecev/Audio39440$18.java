package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows the item's title and description when reading the asset fails.
 */
final class Audio39440$18 implements Runnable {
	final Audio39440 audio;
    final AudioItem item;

    Audio39440$18(final Audio39440 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
    	this.audio.removeDialog(3);

		this.audio.clearTrackInfo();
		// This refresh runs before the fields are set and no refresh follows, so the fields filled
		// in below are not pushed to the view here.
		this.audio.refreshTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.prepareTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);

		Analytics.trackEvent("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
    }
}
