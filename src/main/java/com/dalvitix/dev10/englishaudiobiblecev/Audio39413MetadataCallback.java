/*
 * Finishes a metadata lookup for one AudioItem on the Audio39413 activity. Title and description
 * come from the item. Artist, album and year come from the metadata. The Shoutcast field is
 * emptied on every call, and then dialog 2 opens and the MediaMetadata path is logged.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog once the media metadata has loaded.
 */
final class Audio39413MetadataCallback implements MetadataCallback
{
    final Audio39413 activity;
    final AudioItem item;

    Audio39413MetadataCallback(Audio39413 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata)
    {
        // Closes dialog 3 before dialog 2 opens with the filled-in fields.
        activity.removeDialog(3);
        // Clearing the task and pending item tells the activity that no lookup is in progress any
        // more.
        activity.trackInfoTask = null;
        activity.pendingAudioItem = null;
        activity.trackInfoTitle = item.title;
        // With no metadata, empty strings are used for the fields, so the dialog never shows stale
        // values from an earlier track.
        if(metadata != null)
        {
            // Values are copied as they are, so a null inside the metadata stays null in the
            // activity.
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // MediaMetadata provides no Shoutcast text, so the field is blanked on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so the activity's dialog setup already sees the
        // info as shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
