/*
 * Fills the owner's track-info fields using only the item's own title and description, blanks
 * every other field, then closes dialog 3, opens dialog 2 and logs an analytics event marking this
 * as the error path.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio39381 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio39381 owner,
                              final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // Clears the owner's task and item fields before the info is shown, in the same way
        // TrackMetadataCallback does.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
