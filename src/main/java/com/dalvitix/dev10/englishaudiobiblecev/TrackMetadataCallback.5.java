package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info dialog from media metadata, using blank fields when none is available.
 */
final class TrackMetadataCallback implements MetadataCallback {
	final Audio39419 activity;
	final AudioItem item;

	TrackMetadataCallback(final Audio39419 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final MediaMetadata m) {
		// Dialog 3 is closed before dialog 2 opens, so they are never shown at once.
		activity.removeDialog(3);
		Audio39419.clearTrackInfo(activity);
		activity.trackTitle = item.title;
		if (m != null) {
			activity.trackArtist = m.artist;
			activity.trackAlbum = m.album;
			activity.trackYear = m.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio39419.bindTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio39419.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
