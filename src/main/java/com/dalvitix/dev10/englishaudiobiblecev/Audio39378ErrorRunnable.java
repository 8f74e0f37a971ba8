package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when metadata cannot be read: shows the dialog with only the item's title and
 * description.
 */
final class Audio39378ErrorRunnable implements Runnable {
	final Audio39378 this$0;
	final AudioItem val$item;
	Audio39378ErrorRunnable(Audio39378 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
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
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
