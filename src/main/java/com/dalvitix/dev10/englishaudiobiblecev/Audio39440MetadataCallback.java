/*
 * MetadataCallback bound to one Audio39440 and one AudioItem. It ends the pending request by
 * nulling trackInfoTask and pendingAudioItem and writes every track info field. It then opens
 * dialog 2 and logs the MediaMetadata label; all fields are written before showDialog(2) is
 * called.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from the fetched metadata, then shows the info dialog.
 */
final class Audio39440MetadataCallback implements MetadataCallback {
    final Audio39440 audio;
    final AudioItem item;

    Audio39440MetadataCallback(final Audio39440 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Closes dialog 3 before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingAudioItem = null;

        this.audio.trackInfoTitle = this.item.title;

        // If metadata retrieved, put in the Info View.
        if (metadata != null){
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            // Without metadata these become empty strings, so no earlier track's values remain.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Always empty on this path, whether or not metadata arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;

        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);

        Analytics.logDetail("Audio",
                "Show Track Info", "MediaMetadata");
    }
}
