/*
 * Holds an activity and an item, fills the activity's track info from the item alone and shows
 * dialog 2. It leaves the activity in the same state as Audio39428MetadataCallback does for null
 * metadata; only the logged label differs.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39428ErrorRunnable implements Runnable {
	
	Audio39428ErrorRunnable(Audio39428 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	Audio39428 activity;
	AudioItem item;
	
	@Override
	public final void run() {
		// This path runs when the metadata read fails. It shows the item's own title and
		// description with the other fields blank.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// The scroll offset is reset to 0 so the dialog starts at the top for this item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
