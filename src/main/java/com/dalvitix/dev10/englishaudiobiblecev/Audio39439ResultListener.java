package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39439ResultListener implements MediaLoader.LoadCallback
{
  final Audio39439 outer;
  final AudioItem item;

  Audio39439ResultListener(Audio39439 paramAudio39439, AudioItem paramAudioItem)
  {
    this.outer = paramAudio39439;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(StreamMetadata paramStreamMetadata)
  {
    this.outer.showTrackInfo(this.item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the string; any other code is ignored without notice.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastInvalidHtml = paramString;
  }
}
