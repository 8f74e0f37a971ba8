/*
 * Receives the MediaMetadata for one item and ends the outer activity's track-info request. It
 * fills the title and description from the item and the artist, album and year from the metadata,
 * then opens dialog 2 and logs the MediaMetadata label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39405MetadataCallback implements MetadataCallback
{
    final Audio39405 outer;
    final AudioItem item;

    Audio39405MetadataCallback(Audio39405 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        // Dismisses dialog 3 before dialog 2 shows the track info.
        this.outer.removeDialog(3);
        // The task and item references are cleared because this request has finished.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result sets the three fields to empty strings, never null.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared on every call, since this path never supplies a Shoutcast value.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
