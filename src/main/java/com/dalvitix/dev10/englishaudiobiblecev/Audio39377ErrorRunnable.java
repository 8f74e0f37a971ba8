/*
 * Error path of the track-info flow, run when the file descriptor cannot be read. It clears
 * trackInfoLoader and trackInfoItem so no load is held as running, blanks artist, album, year and
 * shoutcast, resets scroll, then opens dialog 2 and logs the AssetFileDescriptor error.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows track info with only the item's own title and description when the file descriptor could
 * not be read.
 */
final class Audio39377ErrorRunnable implements Runnable {
    final Audio39377 owner;
    final AudioItem item;

    Audio39377ErrorRunnable(final Audio39377 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoLoader = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // The flag is set before showDialog so it is already true while dialog 2 is created.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
