/*
 * Turns the metadata for one Audio39429 item into the activity's track info state. Title and
 * description always come from the item. Artist, album and year come from the metadata, or are
 * blank when it is null, and shoutcast is always blank. All fields, the scroll offset and
 * showingTrackInfo are set before showDialog(2), and the event is logged as "MediaMetadata".
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog for one item, using metadata where it is present.
 */
final class Audio39429MetadataCallback implements MetadataCallback {
    final Audio39429 activity;
    final AudioItem item;

    Audio39429MetadataCallback(Audio39429 audio39429, AudioItem audioitem) {
        activity = audio39429;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        // Dialog 3 is dismissed before dialog 2 opens, so the two are not shown together.
        activity.removeDialog(3);
        // Cleared on both outcomes, so neither reference outlives the request.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // With no metadata, the fields are cleared so values from an earlier track do not appear.
        if (mediametadata != null) {
            activity.trackInfoArtist = mediametadata.artist;
            activity.trackInfoAlbum = mediametadata.album;
            activity.trackInfoYear = mediametadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
