/*
 * Fills the owner's track-info fields from the item and, when present, the media metadata, then
 * closes dialog 3, opens dialog 2 and logs the event as "MediaMetadata". The shoutcast field is
 * always blank on this path, and the task and item fields are cleared before the dialog opens.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackMetadataCallback implements MetadataCallback {
    final Audio39381 owner;
    final AudioItem item;

    TrackMetadataCallback(final Audio39381 owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;

        // With null metadata the artist, album and year are set to empty strings, the same blanks
        // that TrackInfoFallbackRunnable uses.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
