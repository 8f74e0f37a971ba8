/*
 * Metadata callback for one AudioItem on an Audio39424 owner. It ends the pending lookup by
 * nulling metadataTask and trackInfoItem, and takes the title and description from the item.
 * Artist, album and year come from the metadata; it then resets the scroll to 0 and sets
 * showingTrackInfo before showDialog(2).
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info from the media metadata and replaces dialog 3 with dialog 2.
 */
final class Audio39424MetadataCallback implements MetadataCallback {
	final Audio39424 audio;
	final AudioItem item;

	Audio39424MetadataCallback(Audio39424 playActivity, AudioItem item) {
		this.audio = playActivity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final MediaMetadata mediaMetadata) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// When no metadata is available, the fields are cleared to empty strings, so stale values
		// from an earlier track are not shown.
		if ( null != mediaMetadata ) {
			audio.trackInfoArtist = mediaMetadata.artist;
			audio.trackInfoAlbum = mediaMetadata.album;
			audio.trackInfoYear = mediaMetadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Local media has no Shoutcast data, so this field is always left empty.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The event label tells this path apart from the AssetFileDescriptor error path.
		Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
	}
}
