/*
 * Callback for one Audio39431 item, whose fields use the track prefix rather than trackInfo. It
 * removes dialog 3, clears trackInfoTask and trackInfoItem, and copies title and description from
 * the item and artist, album and year from the metadata. It then blanks trackShoutcast and resets
 * the scroll to 0 before showDialog(2) and the "MediaMetadata" log.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog once metadata arrives, and falls back to blank fields when the
 * metadata is null.
 */
final class Audio39431MetadataCallback implements MetadataCallback {
    final Audio39431 outer;
    final AudioItem item;

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Closes dialog 3 before dialog 2 opens, so the two dialogs never show together.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackTitle = this.item.title;
        if(metadata != null) {
            this.outer.trackArtist = metadata.artist;
            this.outer.trackAlbum = metadata.album;
            this.outer.trackYear = metadata.year;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // showingTrackInfo is raised only after every field has been written, so dialog 2 reads
        // complete values.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio39431MetadataCallback(Audio39431 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
