package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39397$18 implements Runnable {
	final Audio39397 audio;
	final AudioItem item;
	Audio39397$18(
		final Audio39397 audio,
		final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// The same cleanup as the metadata callback, so the timeout cannot fire later and show a
		// second result.
		audio.removeDialog(3);
		audio.unregisteOnMetadataLoadedTimeoutReceiver();
		audio.unregisterDeferShowToast();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showNotificationOrToast();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
