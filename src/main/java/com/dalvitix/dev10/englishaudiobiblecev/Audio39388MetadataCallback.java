/*
 * Callback that receives the tags read for one item and turns them into the owner's track-info
 * state before dialog 2 opens. The owner and the item are fixed at construction. Title and
 * description always come from the item. Artist, album and year come from the metadata when it is
 * present. The stream status text is left blank.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39388MetadataCallback implements MetadataCallback {
    final Audio39388 owner;
    final AudioItem item;

    Audio39388MetadataCallback(final Audio39388 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata mediaMetadata) {
        // Dialog 3 is closed before the track info is filled in and dialog 2 is shown.
        this.owner.removeDialog(3);
        // The task and pending item are dropped first, so the owner no longer treats the request
        // as running and a later cancel has nothing to stop.
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // With no metadata the artist, album and year are cleared, so values from an earlier track
        // do not show.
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
        // Shoutcast info is always cleared, since this path only handles metadata of a single
        // item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset so the dialog opens at the top for the new item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
