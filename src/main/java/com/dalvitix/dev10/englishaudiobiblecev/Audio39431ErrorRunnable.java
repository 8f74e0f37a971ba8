/*
 * Sets the owner to the same state as Audio39431MetadataCallback given null metadata:
 * trackInfoTask and trackInfoItem cleared, trackTitle and trackDescription taken from the item,
 * scroll at 0, showingTrackInfo raised and dialog 2 opened. It logs "Error (AssetFileDescriptor)"
 * instead of "MediaMetadata".
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Error path for the track info dialog: it shows only the item's title and description, with the
 * other fields blank.
 */
final class Audio39431ErrorRunnable implements Runnable {
    final Audio39431 outer;
    final AudioItem item;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39431ErrorRunnable(Audio39431 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
