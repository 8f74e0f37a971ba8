/*
 * Reacts to finished file metadata for one item by copying it into the owner's track-info fields
 * and switching from the progress dialog to the info dialog. The owner and item are fixed at
 * construction and read only when onMetadata fires. A null result still opens the dialog, with the
 * item's own title and description and blank tag fields.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39380MetadataCallback implements MetadataCallback {
    final Audio39380 owner;
    final AudioItem item;

    Audio39380MetadataCallback(final Audio39380 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        // Dialog 3 is closed before dialog 2 opens.
        this.owner.removeDialog(3);
        // Clearing the task and item tells the owner the fetch is over before the result is shown.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // With no metadata the fields are set to empty strings rather than null, so the view shows
        // blanks.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // File metadata has no stream info, so the shoutcast field is always blank here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
