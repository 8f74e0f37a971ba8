package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * An anonymous {@link MetadataCallback} to set the internal fields for
 * information about the current audio source when the audio metadata has been retrieved
 */
final class Audio39435MetadataCallback implements MetadataCallback {

	final Audio39435 outerclass;
 	final AudioItem item;

	Audio39435MetadataCallback(Audio39435 audio39435, AudioItem i) {
		outerclass = audio39435; item = i;
	}
	
 	@Override
 	public final void onMetadata(MediaMetadata metadata) {
 		// The metadata fields are set before showDialog(2), so the dialog is built from this
 		// item's values.
 		outerclass.removeDialog(3);
		outerclass.trackInfoTask = null;
		outerclass.pendingAudioItem = null;
 		outerclass.trackInfoTitle = item.title;
 		// With no metadata, artist, album and year become empty strings rather than keeping the
 		// previous track's values.
 		if(metadata != null) {
 			outerclass.trackInfoArtist = metadata.artist;
 			outerclass.trackInfoAlbum = metadata.album;
 			outerclass.trackInfoYear = metadata.year;
 		} else {
 			outerclass.trackInfoArtist = "";
 			outerclass.trackInfoAlbum = "";
 			outerclass.trackInfoYear = "";
 		}
 		// The shoutcast field is always cleared, because MediaMetadata has no such value.
 		outerclass.trackInfoShoutcast = "";
 		outerclass.trackInfoDescription = item.description;
 		outerclass.trackInfoScrollY = 0;
 		outerclass.showingTrackInfo = true;
 		outerclass.showDialog(2);
 		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
 	}
}
