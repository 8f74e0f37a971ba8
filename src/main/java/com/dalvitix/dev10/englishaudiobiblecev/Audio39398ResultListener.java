/*
 * Passes a MediaLoader's callbacks to the audio activity. A loaded StreamMetadata goes to
 * showTrackInfo for this item, and a failed load with code -3 or -1 keeps its HTML in lastBadHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39398ResultListener implements MediaLoader.LoadCallback
{
  final Audio39398 audio;
  final AudioItem item;

  Audio39398ResultListener(Audio39398 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML; other error codes are ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }
}
