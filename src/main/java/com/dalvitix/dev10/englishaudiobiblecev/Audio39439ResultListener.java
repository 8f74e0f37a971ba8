/*
 * Load callback for one AudioItem of an Audio39439: onLoaded passes the StreamMetadata and the
 * captured item to showTrackInfo, and onError may keep its message in lastInvalidHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39439ResultListener implements MediaLoader.LoadCallback
{
  final Audio39439 outer;
  final AudioItem item;

  Audio39439ResultListener(Audio39439 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 record the string; any other code is ignored without notice.
    if ((code == -3) || (code == -1))
      this.outer.lastInvalidHtml = message;
  }
}
