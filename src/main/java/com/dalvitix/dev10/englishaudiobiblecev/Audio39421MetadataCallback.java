/*
 * Handles the metadata read for one AudioItem on an Audio39421 owner and shows it in dialog 2.
 * Title and description come from the item, and artist, album and year come from the metadata.
 * metadataText is always emptied and the scroll reset to 0 before the dialog opens.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39421MetadataCallback implements MetadataCallback {
  final Audio39421 audio;
  final AudioItem item;

  Audio39421MetadataCallback(Audio39421 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata mediaMetadata)
  {
    // Closes dialog 3 first so it is gone before dialog 2 is shown.
    this.audio.removeDialog(3);
    // Clearing pendingInfoTask and pendingAudioItem marks the lookup for this item as finished.
    this.audio.pendingInfoTask = null;
    this.audio.pendingAudioItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // With no metadata, the fields are blanked so nothing from an earlier track is shown.
    if (mediaMetadata != null) {
      this.audio.trackInfoArtist = mediaMetadata.artist;
      this.audio.trackInfoAlbum = mediaMetadata.album;
      this.audio.trackInfoYear = mediaMetadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.metadataText = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // Set before dialog 2 opens, so the flag is already true when the dialog appears.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);

    Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
  }
}
