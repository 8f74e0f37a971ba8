/*
 * Receives the loaded `MediaMetadata` for one item and turns it into the activity's track-info
 * state. It closes dialog 3 and clears the activity's `infoTask` and `pendingItem`. It copies the
 * item's title and description, plus artist, album and year from the metadata, into the shared
 * info fields, resets the scroll offset to 0 and opens dialog 2. The item is fixed at
 * construction, so one callback instance serves exactly one lookup.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the activity's track info fields from the loaded metadata and then shows dialog 2.
 */
final class Audio39382MetadataCallback implements com.dalvitix.dev10.englishaudiobiblecev.MetadataCallback
{
    final com.dalvitix.dev10.englishaudiobiblecev.Audio39382 activity;
    final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item;
    
    Audio39382MetadataCallback(final com.dalvitix.dev10.englishaudiobiblecev.Audio39382 activity1, final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item1) {
        this.activity = activity1;
        this.item = item1;
    }
    
    @Override
    public final void onMetadata(final com.dalvitix.dev10.englishaudiobiblecev.MediaMetadata metadata) {
        // Dialog 3 is removed before the info dialog is shown.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, so the fields never
        // hold null values left from an earlier track.
        if (metadata != null) {
            // The metadata strings are copied as they are, with no null check of their own. A
            // non-null metadata object whose artist is null therefore leaves `infoArtist` null.
            this.activity.infoArtist = metadata.artist;
            this.activity.infoAlbum = metadata.album;
            this.activity.infoYear = metadata.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The shoutcast field is always cleared; it stays empty for this track.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
