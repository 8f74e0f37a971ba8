/*
 * MediaLoader callback tied to one AudioItem: onLoaded forwards it to showTrackInfo, and onError
 * may store the message.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for one item: on success passes the stream metadata and the item to the owning
 * activity.
 */
final class Audio39375ResultListener implements MediaLoader.LoadCallback
{
  final Audio39375 owner;
  final AudioItem item;

  Audio39375ResultListener(Audio39375 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata) {
    // The item captured at construction is passed together with the metadata; the listener keeps
    // no other state.
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code) {
    // Only error codes -3 and -1 keep the returned string; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastInvalidHtml = message;
  }
}
