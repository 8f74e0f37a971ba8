package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final AudioItem item;

    TrackInfoMetadataCallback(Audio39423 audio, AudioItem audioItem) {
        super();
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Closes dialog 3 before showing the info dialog 2.
        audio.removeDialog(3);
        Audio39423.access$4500(audio);
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            // Empty strings rather than null, so the dialog fields are always filled when metadata
            // is missing.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39423.access$4300(audio);
        // The flag is set before the dialog is shown, so code run by showDialog(2) sees it.
        audio.showingTrackInfo = true;
        Audio39423.access$4700(audio);
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio39423 audio;
}
