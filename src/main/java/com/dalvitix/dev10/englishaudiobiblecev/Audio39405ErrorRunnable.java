/*
 * Used when an item's metadata cannot be read. run closes dialog 3, releases the outer activity's
 * trackInfoTask and trackInfoItem, and fills the track-info fields from the item's title and
 * description only before dialog 2 opens.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39405ErrorRunnable implements Runnable
{
    final Audio39405 outer;
    final AudioItem item;

    Audio39405ErrorRunnable(Audio39405 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Same steps as the metadata path, but all fields other than title and description are set
        // to empty strings.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0 for the new content.
        this.outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        // The event label tells the analytics this came from the fallback path, not from real
        // metadata.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
