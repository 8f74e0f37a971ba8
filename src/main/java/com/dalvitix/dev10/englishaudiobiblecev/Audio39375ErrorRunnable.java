package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback used when no metadata can be read: shows the item's title and description, with every
 * other field blank.
 */
final class Audio39375ErrorRunnable
  implements Runnable
{
  final Audio39375 this$0;
  final AudioItem val$item;

  Audio39375ErrorRunnable(Audio39375 paramAudio39375, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio39375;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingAudioItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoGenre = "";
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
