/*
 * Runnable that ends a track info request whose metadata could not be read. It closes dialog 3,
 * clears the audio activity's pending loader and item, fills the track info fields from the item
 * alone, opens dialog 2 and logs the event.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39398ErrorRunnable implements Runnable
{
  final Audio39398 audio;
  final AudioItem item;

  Audio39398ErrorRunnable(Audio39398 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoLoader = null;
    this.audio.pendingTrackItem = null;
    // This is the fallback when metadata cannot be read: only title and description are shown, and
    // the other fields are blanked.
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The scroll offset goes back to 0 so the dialog opens at the top instead of where an earlier
    // track's text was left.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // The dialog is shown even though no metadata was read.
    this.audio.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
