package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio39384 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio39384 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills the track info fields, using empty strings when no metadata came back, then swaps
     * dialog 3 for dialog 2.
     */
    @Override
    public final void onMetadata(MediaMetadata m) {
        // close the "downloading track info" dialog
        owner.removeDialog(3);
        owner.resetTrackInfoViews();

        owner.trackInfoTitle = item.title;

        if (m != null) {
            // artist from audio file's id3 metadata
            owner.trackInfoArtist = m.artist;
            // album from audio file's id3 metadata
            owner.trackInfoAlbum = m.album;
            // year from audio file's id3 metadata
            owner.trackInfoYear = m.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared, because a file's metadata has no value for it.
        owner.trackInfoShoutcast = "";

        // description from playlist
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoText();

        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        // track info dialog
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
