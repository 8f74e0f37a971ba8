/*
 * Metadata callback for one track-info request. It ends the activity's pending request, fills the
 * track-info fields from the item and the MediaMetadata, and opens dialog 2. The activity and item
 * are fixed when the callback is built, so each request needs its own instance.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39404MetadataCallback implements MetadataCallback {
    final Audio39404 activity;
    final AudioItem item;

    Audio39404MetadataCallback(Audio39404 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Dialog 3 is removed before the track info dialog 2 is shown. Without metadata, the
        // artist, album and year fields are blanked.
        activity.removeDialog(3);
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            // Empty strings rather than null, so that no values from an earlier track remain.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path never sets a Shoutcast value, so the field is cleared on every call.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The MediaMetadata label is logged even when the metadata was null.
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
