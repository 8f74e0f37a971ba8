package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39391$17 implements MetadataCallback {
    final Audio39391 outer;
    final AudioItem item;

    Audio39391$17(Audio39391 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        // Closes the dialog with id 3 before the info dialog with id 2 is shown.
        outer.removeDialog(3);
        Audio39391.resetTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        if (meta != null) {
            outer.trackInfoArtist = meta.artist;
            outer.trackInfoAlbum = meta.album;
            outer.trackInfoYear = meta.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio39391.refreshTrackInfoView(outer);
        // The flag is set before showDialog(2), so the dialog is built with this track's info.
        outer.showingTrackInfo = true;
        Audio39391.prepareTrackInfoView(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
