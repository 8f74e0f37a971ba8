package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39437ErrorRunnable implements Runnable {
	final Audio39437 this$0;
	final AudioItem val$audioItem;

	Audio39437ErrorRunnable(Audio39437 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$audioItem = audioItem;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingAudioItem = null;
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The event label tells this path apart from the metadata path.
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
