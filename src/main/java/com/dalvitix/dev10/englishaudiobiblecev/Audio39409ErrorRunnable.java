package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows track info with only title and description when the metadata could not be
 * read.
 */
final class Audio39409ErrorRunnable implements Runnable {

    final Audio39409 this$0;
    final AudioItem val$item;

    Audio39409ErrorRunnable(Audio39409 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }
    
	@Override
	public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
	
}
