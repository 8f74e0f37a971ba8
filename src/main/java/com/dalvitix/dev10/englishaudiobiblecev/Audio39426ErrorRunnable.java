package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track-info dialog with only the item's title and description when reading the file
 * descriptor failed.
 */
final class Audio39426ErrorRunnable implements Runnable {
   final AudioItem val$item;
   final Audio39426 this$0;

   Audio39426ErrorRunnable(Audio39426 audio, AudioItem item)
   {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run()
   {
      this.this$0.removeDialog(3);
      this.this$0.infoLoadTask = null;
      this.this$0.pendingAudioItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
