/*
 * Connects the media loader back to the owner for one audio item: onLoaded passes the item and its
 * stream metadata to onTrackInfoLoaded, and onError may store the failing URL. Because the item is
 * bound at construction, the owner knows which item a result belongs to.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for the track-info request on one audio item.
 */
final class Audio39426ResultListener implements MediaLoader.LoadCallback {
   final Audio39426 owner;
   final AudioItem item;

   Audio39426ResultListener(Audio39426 audio, AudioItem item)
   {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onError(String url, int error)
   {
      // Only errors -3 and -1 record the URL; other error codes leave lastInvalidHtml unchanged.
      if (error == -3 || error == -1)
         this.owner.lastInvalidHtml = url;
   }

   @Override
   public final void onLoaded(StreamMetadata metadata)
   {
      this.owner.onTrackInfoLoaded(this.item, metadata);
   }
}
