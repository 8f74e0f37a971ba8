package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39422$17 implements MetadataCallback {
    final Audio39422 owner;
    final AudioItem audioItem;

    Audio39422$17 (Audio39422 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata (TrackMetadata meta) {
        // Dismisses dialog 3 before showing the track info in dialog 2.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = audioItem.title;
        // Without metadata the fields are blanked so values from a previous track never show.
        if (meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
            owner.trackInfoYear = meta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.metadataText = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Views are cleared after being updated here, unlike the error path, which clears first.
        owner.clearTrackInfoViews();
        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
