/*
 * Metadata callback for one audio item of Audio39426. It clears infoLoadTask and pendingAudioItem
 * and copies the item's title and description and the metadata's artist, album and year into the
 * owner's track info fields. It then resets the scroll offset to 0 and sets showingTrackInfo
 * before showDialog(2), and logs the "MediaMetadata" event.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track-info dialog from metadata, falling back to empty fields when none is available.
 */
final class Audio39426MetadataCallback implements MetadataCallback {
   final AudioItem item;
   final Audio39426 owner;

   Audio39426MetadataCallback(Audio39426 audio, AudioItem item)
   {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(MediaMetadata meta)
   {
      // Dialog 3 is taken down before dialog 2 is shown with the new values.
      this.owner.removeDialog(3);
      this.owner.infoLoadTask = null;
      this.owner.pendingAudioItem = null;
      this.owner.trackInfoTitle = this.item.title;
      // Null metadata still shows the dialog, with title and description from the item and empty
      // artist, album and year.
      if (meta != null)
      {
         this.owner.trackInfoArtist = meta.artist;
         this.owner.trackInfoAlbum = meta.album;
         this.owner.trackInfoYear = meta.year;
      }
      else
      {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      // The shoutcast field is set to empty on both branches, so a value left from an earlier
      // display never shows here.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
   }
}
