package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio39385 owner;

    final AudioItem item;

    TrackInfoErrorRunnable(final Audio39385 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        owner.resetTrackInfo();

        // Prepared before the fields are set, unlike the metadata path, which prepares afterwards.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
