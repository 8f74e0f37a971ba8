package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackLoadCallback implements MediaLoader.LoadCallback {
  final Audio39434 outer;

  final AudioItem item;

  TrackLoadCallback(Audio39434 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoadResult(final String resolvedUrl, final int resultCode) {
    // Only result codes -3 and -1 record the URL as the last bad one; other codes leave it
    // unchanged.
    if (resultCode == -3 || resultCode == -1) {
      outer.lastBadUrl = resolvedUrl;
    }
  }

  @Override
  public final void onStreamMetadata(StreamMetadata metadata) {
    outer.handleStreamMetadata(item, metadata);
  }
}
