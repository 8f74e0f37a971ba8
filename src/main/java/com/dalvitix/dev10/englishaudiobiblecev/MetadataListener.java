/*
 * Receives metadata for one audio item, fills the owner's track-info fields from the metadata and
 * the item, then replaces dialog 3 with dialog 2 and logs the view.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class MetadataListener implements MetadataCallback {

    final Audio39385 owner;

    final AudioItem item;

    MetadataListener(final Audio39385 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        // Every field is overwritten on each call, so with null metadata they are blanked rather
        // than keeping the previous track's values.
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

        // The new track's info starts at a scroll offset of 0 instead of the offset left by the
        // previous one.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }

}
