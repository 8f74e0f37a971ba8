package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track-info dialog from metadata, falling back to empty fields when none is available.
 */
final class Audio39426MetadataCallback implements MetadataCallback {
   final AudioItem val$item;
   final Audio39426 this$0;

   Audio39426MetadataCallback(Audio39426 audio, AudioItem item)
   {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(MediaMetadata meta)
   {
      // Dialog 3 is taken down before dialog 2 is shown with the new values.
      this.this$0.removeDialog(3);
      this.this$0.infoLoadTask = null;
      this.this$0.pendingAudioItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // Null metadata still shows the dialog, with title and description from the item and empty
      // artist, album and year.
      if (meta != null)
      {
         this.this$0.trackInfoArtist = meta.artist;
         this.this$0.trackInfoAlbum = meta.album;
         this.this$0.trackInfoYear = meta.year;
      }
      else
      {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
   }
}
