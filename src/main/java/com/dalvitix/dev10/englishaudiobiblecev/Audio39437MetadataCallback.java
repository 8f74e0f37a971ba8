/*
 * MetadataCallback that completes a track info request on an Audio39437 for the captured
 * AudioItem. It writes the owner's track info fields and then opens dialog 2. Every field is
 * written in one pass before the dialog call.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39437MetadataCallback implements MetadataCallback {
	final Audio39437 owner;
	final AudioItem item;

	Audio39437MetadataCallback(Audio39437 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public void onMetadata(MediaMetadata metadata) {
		// Dialog 3 is removed before dialog 2 shows the track info.
		this.owner.removeDialog(3);
		// trackInfoTask and pendingAudioItem are cleared first, so the owner keeps no reference to
		// this answered request.
		this.owner.trackInfoTask = null;
		this.owner.pendingAudioItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Without metadata the artist, album and year are set to empty strings so no values remain
		// from an earlier track.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// Set before showDialog(2) so the dialog is built while the flag is already true.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
