package com.dalvitix.dev10.englishaudiobiblecev;

// Shows the track info dialog once the metadata lookup has finished
final class Audio39430MetadataCallback implements MetadataCallback {
	Audio39430MetadataCallback(Audio39430 this_$outer, AudioItem audioItem) {
		this$0 = this_$outer;
		val$audioItem = audioItem;
	}

	@Override
	public final void onMetadata(MediaMetadata resource) {

		// Dialog 3 is dismissed before dialog 2 opens with the new track info.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$audioItem.title;
		// With no metadata the fields are set to empty strings, so the previous track's values are
		// not shown.
		if (resource != null) {
			this$0.trackInfoArtist = resource.artist;
			this$0.trackInfoAlbum = resource.album;
			this$0.trackInfoYear = resource.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// All trackInfo fields are set before the dialog is shown, so it reads the current values.
		this$0.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}

	final AudioItem val$audioItem;
	final Audio39430 this$0;
}
