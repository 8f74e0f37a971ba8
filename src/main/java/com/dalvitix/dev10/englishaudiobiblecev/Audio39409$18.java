package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows track info with only title and description when the metadata could not be
 * read.
 */
final class Audio39409$18 implements Runnable {

    final Audio39409 this$0;
    final AudioItem val$item;

    Audio39409$18(Audio39409 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }
    
	@Override
	public final void run() {
        this$0.removeDialog(3);
        Audio39409.access$4500(this$0);
        Audio39409.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39409.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
	
}
