/*
 * Runnable that stands in for a metadata result: it clears the owner's task and pending item,
 * fills the owner's track-info fields from the item alone, and then swaps dialog 3 for dialog 2.
 * It keeps the owner and item given at construction and writes the owner's package fields
 * directly, so it has to run where those fields and dialogs may be touched.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39388ErrorRunnable implements Runnable {
    final Audio39388 owner;
    final AudioItem item;

    Audio39388ErrorRunnable(final Audio39388 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when no metadata could be read: only the item's title and description are
        // shown, and the other fields are cleared so earlier values do not linger.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset goes back to 0 so the new text is not shown at the offset of an
        // earlier dialog.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
