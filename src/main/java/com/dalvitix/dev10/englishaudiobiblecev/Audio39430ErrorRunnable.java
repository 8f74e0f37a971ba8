package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when the asset could not be opened: the dialog shows only the item's own title and
 * description.
 */
final class Audio39430ErrorRunnable implements Runnable
{
  Audio39430ErrorRunnable(Audio39430 this_$outer, AudioItem paramAudioItem)
  {
    this.this$0 = this_$outer;
    this.val$audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    // Same dialog as the metadata path; the event label records that it came from the error case.
    this.this$0.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  final AudioItem val$audioItem;
  final Audio39430 this$0;
}
