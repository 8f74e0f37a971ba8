/*
 * Receives tag metadata read for one audio item and turns it into the audio activity's track info
 * state. Dialog 3 is removed and the pending loader and item are cleared. Artist, album and year
 * come from the metadata when there is any; title and description always come from the item.
 * Dialog 2 is then shown, and the source is logged.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39398MetadataCallback implements MetadataCallback
{
  final Audio39398 audio;
  final AudioItem item;

  Audio39398MetadataCallback(Audio39398 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata)
  {
    // Closes dialog 3 before showing track info in dialog 2.
    this.audio.removeDialog(3);
    this.audio.trackInfoLoader = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // Without metadata the fields become empty strings, never null.
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast info is always cleared for this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Reset so the new dialog starts at the top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
  }
}
