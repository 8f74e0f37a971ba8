package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows track info with just title and description when metadata cannot be read.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio39419 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Audio39419 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio39419.clearTrackInfo(activity);
		// Here the dialog is prepared before the fields are bound, unlike TrackMetadataCallback.
		Audio39419.prepareTrackInfoDialog(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio39419.bindTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
