package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when the asset could not be opened: the dialog shows only the item's own title and
 * description.
 */
final class Audio39430$18 implements Runnable
{
  Audio39430$18(Audio39430 this_$outer, AudioItem paramAudioItem)
  {
    this.this$0 = this_$outer;
    this.val$audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio39430.access$4500(this.this$0);
    Audio39430.access$4700(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Audio39430.access$4300(this.this$0);
    this.this$0.showingTrackInfo = true;
    // Same dialog as the metadata path; the event label records that it came from the error case.
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  final AudioItem val$audioItem;
  final Audio39430 this$0;
}
