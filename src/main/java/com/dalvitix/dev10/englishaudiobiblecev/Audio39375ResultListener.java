package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for one item: on success passes the stream metadata and the item to the owning
 * activity.
 */
final class Audio39375ResultListener implements MediaLoader.LoadCallback
{
  final Audio39375 this$0;
  final AudioItem val$item;

  Audio39375ResultListener(Audio39375 paramAudio39375, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio39375;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(StreamMetadata paramStreamMetadata) {
    this.this$0.showTrackInfo(this.val$item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 keep the returned string; any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastInvalidHtml = paramString;
  }
}
