/*
 * When run, it writes the owner's track-info fields directly: title and description from the item,
 * every tag field blank and the scroll at 0. Dialog 3 is closed before dialog 2 is opened, and the
 * fallback label is logged last.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when the asset's metadata could not be read: shows track info with only the item's
 * title and description.
 */
final class Audio39389ErrorRunnable implements java.lang.Runnable {
    final Audio39389 owner;
    final AudioItem item;

    Audio39389ErrorRunnable(Audio39389 audio39389, AudioItem audioItem) {
        this.owner = audio39389;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The task and pending item are cleared so the owner no longer tracks a finished request,
        // and a later cancel of dialog 3 finds nothing to cancel.
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The label tells this path apart from the metadata path in analytics.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
