/*
 * Runnable that fills an Audio39437's track info from one AudioItem when no metadata is used.
 * Dialog 3 is closed, the pending trackInfoTask and pendingAudioItem are cleared, only title and
 * description are taken from the item, and dialog 2 is opened.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39437ErrorRunnable implements Runnable {
	final Audio39437 owner;
	final AudioItem item;

	Audio39437ErrorRunnable(Audio39437 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingAudioItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		// The event label tells this path apart from the metadata path.
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
