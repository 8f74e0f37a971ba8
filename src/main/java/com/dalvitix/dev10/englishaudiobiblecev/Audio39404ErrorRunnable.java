/*
 * Clears the activity's pendingInfoTask and pendingItem and copies the item's title and
 * description. It blanks every other field, shows dialog 2 and logs the event under the
 * AssetFileDescriptor error label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback path used when metadata cannot be read. It shows the same dialog with only the title
 * and description filled in.
 */
final class Audio39404ErrorRunnable implements Runnable {
    final Audio39404 activity;
    final AudioItem item;

    Audio39404ErrorRunnable(Audio39404 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Cleared so that dialog 2 does not show an earlier track's details.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The scroll offset is reset so the new info does not keep the previous dialog's offset.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
