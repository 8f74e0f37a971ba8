package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog once metadata has arrived; null metadata leaves artist, album and
 * genre blank.
 */
final class Audio39375MetadataCallback implements MetadataCallback
{
  final Audio39375 this$0;
  final AudioItem val$item;

  Audio39375MetadataCallback(Audio39375 paramAudio39375, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio39375;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadata(MediaMetadata paramMediaMetadata) {
    // Dialog 3 is closed before dialog 2 is shown, so only one of the two is on screen.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingAudioItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramMediaMetadata != null)
    {
      this.this$0.trackInfoArtist = paramMediaMetadata.artist;
      this.this$0.trackInfoAlbum = paramMediaMetadata.album;
      this.this$0.trackInfoGenre = paramMediaMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoGenre = "";
    }
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog so the flag is already true while dialog 2 is being built.
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
  }
}
