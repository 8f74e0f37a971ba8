/*
 * Fallback runnable for an item whose metadata could not be read. It ends the owner's pending
 * request, fills the track-info fields from the item's title and description only, opens dialog 2
 * and logs the event under the AssetFileDescriptor error label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39403ErrorRunnable implements Runnable {

  /** Inner reference to the outer object */
  final Audio39403 owner;

  /** The item whose info is shown */
  final AudioItem item;

  Audio39403ErrorRunnable(final Audio39403 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override


  public final void run() {
    // No longer getting metadata
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.pendingItem = null;

    // Fill in the track info
    owner.trackInfoTitle = item.title;
    // All metadata fields are blanked so values from an earlier track don't appear.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // The scroll offset goes back to 0 for the new content.
    owner.trackInfoScrollY = 0;

    // Show the dialog
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logDetail("Audio",
      "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
