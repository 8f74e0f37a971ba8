/*
 * Runnable that answers a track info request on an Audio39439 with only the captured AudioItem. It
 * closes dialog 3, clears trackInfoTask and trackInfoItem, sets title and description from the
 * item with the other fields empty, and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39439ErrorRunnable implements Runnable
{
  final Audio39439 outer;
  final AudioItem item;

  Audio39439ErrorRunnable(Audio39439 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Fallback with only the item's title and description; the other fields are set empty after
    // the reset.
    this.outer.trackInfoTask = null;
    this.outer.trackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    // The flag is set before showDialog(2), so it is already true while the dialog is built.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    // The event label marks this as the error path, so analytics can tell it apart from the
    // metadata path.
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
