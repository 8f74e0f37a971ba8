/*
 * Handles the MetadataCallback result for the captured AudioItem. It closes dialog 3 and drops the
 * pending trackInfoTask and pendingAudioItem. It then copies the item's title and description,
 * plus any artist, album and year, into the owner's track info fields, opens dialog 2 and logs the
 * MediaMetadata label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * An anonymous {@link MetadataCallback} to set the internal fields for
 * information about the current audio source when the audio metadata has been retrieved
 */
final class Audio39435MetadataCallback implements MetadataCallback {

	final Audio39435 owner;
 	final AudioItem item;

	Audio39435MetadataCallback(Audio39435 audio39435, AudioItem i) {
		owner = audio39435; item = i;
	}
	
 	@Override
 	public final void onMetadata(MediaMetadata metadata) {
 		// The metadata fields are set before showDialog(2), so the dialog is built from this
 		// item's values.
 		owner.removeDialog(3);
		// Both are nulled before the dialog opens, so after this callback the owner holds no task
		// or item for this request.
		owner.trackInfoTask = null;
		owner.pendingAudioItem = null;
 		owner.trackInfoTitle = item.title;
 		// With no metadata, artist, album and year become empty strings rather than keeping the
 		// previous track's values.
 		if(metadata != null) {
 			owner.trackInfoArtist = metadata.artist;
 			owner.trackInfoAlbum = metadata.album;
 			owner.trackInfoYear = metadata.year;
 		} else {
 			owner.trackInfoArtist = "";
 			owner.trackInfoAlbum = "";
 			owner.trackInfoYear = "";
 		}
 		// The shoutcast field is always cleared, because MediaMetadata has no such value.
 		owner.trackInfoShoutcast = "";
 		owner.trackInfoDescription = item.description;
 		owner.trackInfoScrollY = 0;
 		owner.showingTrackInfo = true;
 		owner.showDialog(2);
 		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
 	}
}
