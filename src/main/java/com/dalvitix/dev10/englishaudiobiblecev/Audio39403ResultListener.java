/*
 * Routes a MediaLoader result for one item back to its owner. A completed load passes the item and
 * its stream metadata to showStreamInfo, and an error can record the returned html in lastBadHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39403ResultListener implements MediaLoader.LoadCallback {

  /** Inner reference to the outer object */
  final Audio39403 owner;

  /** The item being loaded */
  final AudioItem item;

  Audio39403ResultListener(final Audio39403 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata) {
    this.owner.showStreamInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int statusCode)  {
    // Remember the result for status codes -3 and -1
    if ((statusCode == -3) ||
      (statusCode == -1)) {
      owner.lastBadHtml = html;
    }
  }
}
