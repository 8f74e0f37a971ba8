/*
 * It receives the tags for one item and moves them into the owner's track-info fields before
 * dialog 2 opens. Title and description always come from the item, and artist, album and year come
 * from the metadata when it is not null. The stream status field is always blanked, since this
 * path never carries it.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog from media metadata and falls back to empty fields when there is
 * none.
 */
final class Audio39389MetadataCallback implements MetadataCallback {
    final Audio39389 owner;
    final AudioItem item;

    Audio39389MetadataCallback(Audio39389 audio39389, AudioItem audioItem) {
        this.owner = audio39389;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(com.dalvitix.dev10.englishaudiobiblecev.MediaMetadata mediaMetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never show together.
        this.owner.removeDialog(3);
        // The task and pending item are dropped before the fields change, so the owner no longer
        // sees a request in progress.
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (mediaMetadata != null) {
            this.owner.trackInfoArtist = mediaMetadata.artist;
            this.owner.trackInfoAlbum = mediaMetadata.album;
            this.owner.trackInfoYear = mediaMetadata.year;
        } else {
            // Empty strings rather than null are set, so the fields left over from the last track
            // are cleared.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset so the new dialog starts at the top rather than where the
        // last one was left.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
