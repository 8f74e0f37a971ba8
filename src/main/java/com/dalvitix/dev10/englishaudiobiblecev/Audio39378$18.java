package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when metadata cannot be read: shows the dialog with only the item's title and
 * description.
 */
final class Audio39378$18 implements Runnable {
	final Audio39378 this$0;
	final AudioItem val$item;
	Audio39378$18(Audio39378 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio39378.clearTrackInfo(this$0);
		// Fields are reset before being filled here, while the metadata callback resets them only
		// after the refresh.
		Audio39378.resetTrackInfoFields(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio39378.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
