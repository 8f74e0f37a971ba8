package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info dialog from media metadata and falls back to blank fields when the metadata
 * is null.
 */
final class Audio39392MetadataCallback implements MetadataCallback {

	final Audio39392 this$0;
	final AudioItem val$item;
	
	Audio39392MetadataCallback(Audio39392 audio39392, AudioItem audioitem) {
		
		this$0 = audio39392;
		
		val$item = audioitem;
	
	}

	@Override
	public final void onMetadata(MediaMetadata mediametadata) {
		
		// The dialog with id 3 is closed before dialog 2 opens with the track info.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingAudioItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (mediametadata != null) {
			
			this$0.trackInfoArtist = mediametadata.artist;
			this$0.trackInfoAlbum = mediametadata.album;
			this$0.trackInfoYear = mediametadata.year;
		
		} else {
			
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		
		}
		// Media metadata carries no Shoutcast data, so that field is always blank here.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	
	}

}
