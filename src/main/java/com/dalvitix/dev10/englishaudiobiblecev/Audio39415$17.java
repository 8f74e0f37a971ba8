package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39415$17 implements MetadataCallback {
    Audio39415$17(Audio39415 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio39415 audio;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata) {
        // Closes dialog 3 before dialog 2 shows the track info.
        audio.removeDialog(3);
        Audio39415.access$4500(audio);
        audio.trackInfoTitle = item.title;
        if(metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            // Missing metadata leaves blank fields rather than null strings, so the info dialog
            // shows empty rows.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast info never comes from file metadata, so it is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39415.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio39415.access$4700(audio);
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
