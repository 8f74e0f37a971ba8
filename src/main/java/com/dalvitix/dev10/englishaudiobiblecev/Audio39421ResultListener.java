/*
 * Load callback for one AudioItem. On success it passes the item and stream metadata unchanged to
 * the owner's showTrackInfo, and on error it shows nothing and at most stores the error text in
 * lastInvalidPage.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39421ResultListener implements MediaLoader.LoadCallback {
  final Audio39421 audio;
  final AudioItem item;

  Audio39421ResultListener(Audio39421 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata streamMetadata)
  {
    audio.showTrackInfo(item, streamMetadata);
  }

  @Override
  public final void onError(String errorPage, int assetFileDescriptor) {
    // Only codes -3 and -1 record the page as invalid; other codes are ignored.
    switch (assetFileDescriptor) {
      case -3:
      case -1:
        // Other codes leave lastInvalidPage as it was, so it holds the most recent -3 or -1 text.
        this.audio.lastInvalidPage = errorPage;
        break;
      default:
        break;
    }
  }
}
