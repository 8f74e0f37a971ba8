/*
 * Leaves the activity in the same state as a metadata callback given null metadata: no load task,
 * no pending item, blank artist, album, year and shoutcast, and the scroll offset at 0.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track-info dialog with only the item's title and description when reading the file
 * descriptor failed.
 */
final class Audio39426ErrorRunnable implements Runnable {
   final AudioItem item;
   final Audio39426 owner;

   Audio39426ErrorRunnable(Audio39426 audio, AudioItem item)
   {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.owner.removeDialog(3);
      this.owner.infoLoadTask = null;
      this.owner.pendingAudioItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      // The label "Error (AssetFileDescriptor)" separates this path from the "MediaMetadata" one
      // in the logged events.
      this.owner.showDialog(2);
      Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
