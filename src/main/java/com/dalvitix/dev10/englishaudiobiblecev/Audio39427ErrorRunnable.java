/*
 * Builds the track info for one item without metadata, for when the metadata read failed, and
 * opens dialog 2. It mirrors Audio39427MetadataCallback given null metadata and differs only in
 * the logged label, so both leave trackInfoTask and pendingTrackInfoItem null and the scroll
 * offset at 0.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39427ErrorRunnable implements Runnable {
    final AudioItem item;
    final Audio39427 outer;

    Audio39427ErrorRunnable(Audio39427 audio39427, AudioItem audioItem) {
        this.outer = audio39427;
        this.item = audioItem;
    }

    /**
     * Fallback when the track's metadata cannot be read: shows only the item's title and
     * description.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), matching the metadata path.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
