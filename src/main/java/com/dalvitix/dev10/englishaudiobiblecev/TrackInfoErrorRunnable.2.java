package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog with only the playlist title and description when metadata could not
 * be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio39384 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio39384 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // close the "downloading track info" dialog
        owner.removeDialog(3);

        owner.resetTrackInfoViews();
        // This state update comes before the fields are filled and before showingTrackInfo is set,
        // unlike the metadata path, so it sees the earlier values.
        owner.updateTrackInfoState();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoText();

		owner.showingTrackInfo = true;
        // track info dialog
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
