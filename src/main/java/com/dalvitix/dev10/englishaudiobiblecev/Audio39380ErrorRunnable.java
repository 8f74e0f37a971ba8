/*
 * Replaces dialog 3 with dialog 2 on the owning Audio39380, first filling the owner's shared
 * track-info fields from the given item alone (other fields blank) and then logging an analytics
 * detail.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39380ErrorRunnable implements Runnable {
    final Audio39380 owner;
    final AudioItem item;

    Audio39380ErrorRunnable(final Audio39380 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when the file could not be opened: only the item's own title and description
        // are shown.
        this.owner.removeDialog(3);
        // Drops the owner's task and item references.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Empty strings rather than null for the unknown fields.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Resets the scroll offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
