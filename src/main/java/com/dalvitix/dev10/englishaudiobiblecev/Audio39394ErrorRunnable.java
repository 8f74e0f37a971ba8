/*
 * Runnable that, once run, closes dialog 3, drops the owner's pending track info task and item,
 * fills the owner's track info fields from the given item alone and opens dialog 2 with the flag
 * already set.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39394ErrorRunnable implements Runnable {
    final Audio39394 owner;
    final AudioItem item;

    Audio39394ErrorRunnable(Audio39394 me, AudioItem afitem) {
        owner = me;
        item = afitem;
    }
    @Override
    public final void run() {
        // Fallback when track info cannot be read: title and description come from the item and
        // the rest is blanked.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The scroll offset is reset with the text fields, so the new track info does not start at
        // an earlier track's offset.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The event label marks that this dialog came from the error path.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
