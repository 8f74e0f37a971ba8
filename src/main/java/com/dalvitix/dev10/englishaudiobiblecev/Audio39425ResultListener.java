/*
 * Load callback tied to one audio item. A successful load hands the item and its stream metadata
 * to the activity's showTrackInfo, and certain failures record the URL on the activity.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Track info load callback; on success shows the metadata for this item.
 */
final class Audio39425ResultListener implements MediaLoader.LoadCallback {
  final Audio39425 audio;
  final AudioItem item;

  Audio39425ResultListener(Audio39425 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record the URL as the last attempted track info; other errors are
    // ignored.
    if (code == -3 || code == -1)
      audio.lastTrackInfoUrl = url;
  }
}
