/*
 * Performs the same state change as Audio39429MetadataCallback given null metadata: dialog 3
 * removed, trackInfoTask and pendingItem cleared, artist, album, year and shoutcast blank, scroll
 * reset to 0, and dialog 2 shown. Only the logged label "Error (AssetFileDescriptor)" tells the
 * two paths apart.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows track info from the item alone, with every metadata field cleared.
 */
final class Audio39429ErrorRunnable implements Runnable {
    final Audio39429 activity;
    final AudioItem item;

    Audio39429ErrorRunnable(Audio39429 audio39429, AudioItem audioitem) {
        activity = audio39429;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The flag is set before showDialog(2), as in the metadata path.
        activity.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
