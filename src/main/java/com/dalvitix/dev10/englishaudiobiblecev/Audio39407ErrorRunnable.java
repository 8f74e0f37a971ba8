/*
 * Posted when an item's metadata cannot be read. It clears the owner's trackInfoTask and
 * pendingItem, fills the owner's track-info fields from the item alone and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39407ErrorRunnable implements Runnable {
    final	Audio39407	owner;    final	AudioItem	item;

    Audio39407ErrorRunnable(Audio39407 _pthis, AudioItem audioItem) {
        owner = _pthis;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when metadata cannot be read: the title and description come from the item and
        // all other fields are blanked.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for the new content.
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set to true before dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The event label names this path so that it can be told apart from the MediaMetadata
        // path.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
