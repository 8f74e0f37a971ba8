/*
 * Resets the activity's track-info state for one item and opens dialog 2 showing only the item's
 * title and description. It first closes dialog 3 and clears the activity's `infoTask` and
 * `pendingItem`. It then blanks artist, album, year and shoutcast, so no text from an earlier
 * track can show, and resets the scroll offset to 0. It sets `showingTrackInfo`, opens the dialog
 * and logs one analytics detail.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows track info with only the title and description. The analytics label marks an
 * AssetFileDescriptor error.
 */
final class Audio39382ErrorRunnable implements Runnable
{
    final com.dalvitix.dev10.englishaudiobiblecev.Audio39382 activity;
    final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item;
    
    Audio39382ErrorRunnable(final com.dalvitix.dev10.englishaudiobiblecev.Audio39382 activity1, final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item1) {
        this.activity = activity1;
        this.item = item1;
    }
    
    @Override
	public final void run() {
        // Dialog 3 is removed before the info dialog is shown.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum =  "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
