package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback track info built only from the item's own title and description, with every metadata
 * field blank.
 */
final class Audio39392ErrorRunnable implements Runnable {

	final Audio39392 this$0;
	final AudioItem val$item;
	
	Audio39392ErrorRunnable(Audio39392 audio39392, AudioItem audioitem) {
		
		this$0 = audio39392;
		
		val$item = audioitem;
	
	}

	@Override
	public final void run() {
		
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingAudioItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	
	}

}
