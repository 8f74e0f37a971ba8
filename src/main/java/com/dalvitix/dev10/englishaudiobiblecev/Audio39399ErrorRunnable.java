package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39399ErrorRunnable implements Runnable {
	final /* synthetic */ Audio39399 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio39399ErrorRunnable(final Audio39399 audio39399, final AudioItem item) {
		super();
		this$0 = audio39399;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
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
