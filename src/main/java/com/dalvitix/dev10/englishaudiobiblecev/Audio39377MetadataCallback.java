/*
 * Callback for one AudioItem that runs when MediaMetadata arrives. It ends the pending load on the
 * owner, copies the metadata into the track-info fields, opens dialog 2 and logs the MediaMetadata
 * path to Analytics.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from media metadata, falling back to blanks, then shows the track
 * info dialog.
 */
final class Audio39377MetadataCallback implements MetadataCallback {
    final Audio39377 owner;
    final AudioItem item;

    Audio39377MetadataCallback(final Audio39377 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata mediaMetadata) {
        // Dialog 3 is closed before dialog 2 opens with the new track info.
        this.owner.removeDialog(3);
        // Nulling the loader and the item records on the owner that no track-info request is
        // pending.
        this.owner.trackInfoLoader = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata gives empty strings rather than nulls for artist, album and year; title
        // and description always come from the item.
        if (mediaMetadata != null) {
            this.owner.trackInfoArtist = mediaMetadata.artist;
            this.owner.trackInfoAlbum = mediaMetadata.album;
            this.owner.trackInfoYear = mediaMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
