package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39435ErrorRunnable implements Runnable {

	final Audio39435 outerclass;
	final AudioItem item;

	Audio39435ErrorRunnable(Audio39435 audio39435, AudioItem i) {
		outerclass = audio39435; item = i;
	}
	
	@Override
	public final void run() {
		// This is the fallback path: the same dialog is shown with only the item's title and
		// description.
		outerclass.removeDialog(3);
		outerclass.trackInfoTask = null;
		outerclass.pendingAudioItem = null;
		outerclass.trackInfoTitle = item.title;
		outerclass.trackInfoArtist = "";
		outerclass.trackInfoAlbum = "";
		outerclass.trackInfoYear = "";
		// All other fields are cleared so that nothing from a previous track appears.
		outerclass.trackInfoShoutcast = "";
		outerclass.trackInfoDescription = item.description;
		outerclass.trackInfoScrollY = 0;
		outerclass.showingTrackInfo = true;
		outerclass.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
