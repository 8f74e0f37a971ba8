/*
 * Builds a track-info dialog from the AudioItem alone. It clears the outer Audio39391's in-flight
 * task and pending item, then takes the title and description from the item. Artist, album, year
 * and statistics are set to empty strings, the scroll offset is reset to 0, and dialog 2 is
 * opened.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39391ErrorRunnable implements Runnable {
    final Audio39391 outer;
    final AudioItem item;

    Audio39391ErrorRunnable(Audio39391 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The analytics label marks that this path shows only the item's own title and
        // description.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
