/*
 * Runnable that opens the track info dialog for an item using only the item's own title and
 * description, logged as the AssetFileDescriptor error path. It closes dialog 3, drops the owner's
 * pending task and item, blanks every metadata field, resets the scroll to 0, sets trackInfoShown,
 * then shows dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39420ErrorRunnable implements Runnable {
    final Audio39420 owner;
    final AudioItem item;

    Audio39420ErrorRunnable(Audio39420 audio39420, AudioItem audioitem) {
        this.owner = audio39420;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShown = true;
        owner.showDialog(2);
        // The analytics label marks this as the error path, apart from the MediaMetadata path.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
