/*
 * Callback for the tags of one item. It keeps the owner and the item given at construction. On
 * delivery it writes title and description from the item, and artist, album and year from the
 * metadata, or blanks when the metadata is null.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39390MetadataCallback implements MetadataCallback {
    final Audio39390 audio;
    final AudioItem item;
    
    Audio39390MetadataCallback(Audio39390 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Closes dialog 3 first, then fills the track info fields before dialog 2 is shown.
     */
    @Override public final void onMetadata(MediaMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata gives empty strings, never null, for the three tag fields, so no value
        // from an earlier item remains.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The stream status field is blanked because tags read from a file never include it.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
