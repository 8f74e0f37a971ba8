/*
 * Metadata callback for one item of Audio39428. It takes down dialog 3, drops trackInfoTask and
 * pendingTrackItem, and copies title and description from the item and artist, album and year from
 * the metadata. It then resets the scroll offset and raises showingTrackInfo before showDialog(2)
 * and the "MediaMetadata" log entry.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39428MetadataCallback implements MetadataCallback {
	
	Audio39428MetadataCallback(Audio39428 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	Audio39428 activity;
	AudioItem item;
	
	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2 is shown with the track info.
		activity.removeDialog(3);
		// These two references are cleared on this path and in Audio39428ErrorRunnable alike.
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		
		activity.trackInfoTitle = item.title;
		// Null metadata still shows the dialog. Artist, album and year are left blank instead.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Media metadata has no shoutcast field, so it is always cleared here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
