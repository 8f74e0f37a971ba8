package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39437MetadataCallback implements MetadataCallback {
	final Audio39437 this$0;
	final AudioItem val$audioItem;

	Audio39437MetadataCallback(Audio39437 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$audioItem = audioItem;
	}

	@Override
	public void onMetadata(MediaMetadata metadata) {
		// Dialog 3 is removed before dialog 2 shows the track info.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingAudioItem = null;
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// Without metadata the artist, album and year are set to empty strings so no values remain
		// from an earlier track.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		// Set before showDialog(2) so the dialog is built while the flag is already true.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
