/*
 * Load callback bound to one Audio39438 and one AudioItem: a loaded StreamMetadata goes with the
 * captured item to the owner's showTrackInfo, while an error may set invalidTrackInfoUrl.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Callback for loading stream metadata for one track of the player.
 */
final class Audio39438ResultListener implements MediaLoader.LoadCallback
{
   Audio39438ResultListener(Audio39438 audio39438, AudioItem audioitem)
   {
      super();
      this.outer = audio39438;
      this.item = audioitem;
   }

   @Override
   public final void onLoaded(StreamMetadata streamMetadata)
   {
      // The captured item is passed, not whatever item the owner currently holds.
      this.outer.showTrackInfo(this.item, streamMetadata);
   }

   @Override
   public final void onError(String s, int i)
   {
      // For error codes -3 and -1 the failing URL is remembered on the player; other codes are
      // ignored.
      if (i == -3  ||  i == -1)
         this.outer.invalidTrackInfoUrl = s;
   }

   private final Audio39438 outer;
   private final AudioItem item;
}
