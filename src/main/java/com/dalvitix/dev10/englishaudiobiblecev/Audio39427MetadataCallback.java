/*
 * Receives the metadata for one item of Audio39427 and publishes it to the activity's track info
 * fields. It first removes dialog 3 and clears trackInfoTask and pendingTrackInfoItem. It then
 * writes every field, including an empty shoutcast and a zero scroll offset, before calling
 * showDialog(2) and logging the "MediaMetadata" event.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39427MetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audio39427 outer;

    Audio39427MetadataCallback(Audio39427 audio39427, AudioItem audioItem) {
        this.outer = audio39427;
        this.item = audioItem;
    }

    /**
     * Fills the track info fields with the item's title and description, plus artist, album and
     * year from the metadata when present, then shows dialog 2.
     */
    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            // Empty strings, not null, are used when there is no metadata.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // No shoutcast value is read from MediaMetadata here, so this field is always set to
        // empty.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
