/*
 * Runnable for the case where no metadata could be read. It closes progress dialog 3 and clears
 * the outer pending task and item, so the request counts as finished. It then fills the info
 * fields from the item's title and description, blanks all other fields and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows only the item's title and description when no metadata is available.
 */
final class Audio39373ErrorRunnable implements Runnable {
  final AudioItem item;
  final Audio39373 outer;
  
  Audio39373ErrorRunnable(Audio39373 audio39373, AudioItem item) {
    super();
    outer = audio39373;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.pendingTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
