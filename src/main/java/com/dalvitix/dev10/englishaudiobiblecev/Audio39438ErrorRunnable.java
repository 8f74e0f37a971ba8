/*
 * Runnable that completes a track info request on an Audio39438 without metadata. It closes dialog
 * 3, clears trackInfoTask and pendingItem, fills the track info fields from the captured item,
 * opens dialog 2 and logs the error label for analytics.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when the track's file descriptor could not be opened: shows track info from the item
 * alone.
 */
final class Audio39438ErrorRunnable implements Runnable
{
   Audio39438ErrorRunnable(Audio39438 audio39438, AudioItem audioitem)
   {
      super();
      this.outer = audio39438;
      this.item = audioitem;
   }

   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.pendingItem = null;
      this.outer.trackInfoTitle = this.item.title;
      // With no metadata, only the title and description come from the item; the other fields are
      // cleared.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // trackInfoScrollY is reset to 0 rather than kept from a previously shown track.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   private final Audio39438 outer;
   private final AudioItem item;
}
