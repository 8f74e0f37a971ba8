/*
 * MetadataCallback that ends a track info request on an Audio39438 for the captured AudioItem. It
 * writes every track info field on the owner before calling showDialog(2). Title and description
 * come from the item, artist, album and year from the metadata or as empty strings, and shoutcast
 * is empty. It then resets trackInfoScrollY and sets showingTrackInfo.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows track info once media metadata arrives, or once it is known to be missing.
 */
final class Audio39438MetadataCallback implements MetadataCallback
{
   Audio39438MetadataCallback(Audio39438 audio39438, AudioItem audioitem)
   {
      super();
      this.outer = audio39438;
      this.item = audioitem;
   }

   @Override
   public final void onMetadata(MediaMetadata mediametadata)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      this.outer.removeDialog(3);
      // trackInfoTask and pendingItem are nulled so the owner no longer refers to this request
      // once it has been answered.
      this.outer.trackInfoTask = null;
      this.outer.pendingItem = null;
      this.outer.trackInfoTitle = this.item.title;
      if (mediametadata != null)
      {
         this.outer.trackInfoArtist = mediametadata.artist;
         this.outer.trackInfoAlbum = mediametadata.album;
         this.outer.trackInfoYear = mediametadata.year;
      }
      else
      {
         // Empty strings, not null, so the track info fields always hold text when no metadata
         // came back.
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }
      // The shoutcast field is always cleared on this path.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      // The last argument records which path produced the track info.
      Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
   }

   private final Audio39438 outer;
   private final AudioItem item;
}
