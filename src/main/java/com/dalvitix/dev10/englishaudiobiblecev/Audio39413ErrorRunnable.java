/*
 * Writes the Audio39413 activity's track info fields from one AudioItem and replaces progress
 * dialog 3 with info dialog 2. Shoutcast is blanked along with artist, album and year, so only the
 * item's title and description reach the dialog.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback for when the file descriptor fails. Shows track info using only the item's own title
 * and description.
 */
final class Audio39413ErrorRunnable implements Runnable
{
    final Audio39413 activity;
    final AudioItem item;

    Audio39413ErrorRunnable(Audio39413 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Clearing trackInfoTask and pendingAudioItem straight after the progress dialog goes
        // marks the lookup as finished.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingAudioItem = null;
        activity.trackInfoTitle = item.title;
        // Clears the fields left over from the previous track shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A 0 offset starts the new description at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
