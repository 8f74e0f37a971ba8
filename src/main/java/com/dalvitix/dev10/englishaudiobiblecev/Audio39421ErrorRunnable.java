/*
 * Runnable that opens dialog 2 for an item with no metadata read, and logs it as the
 * AssetFileDescriptor error path. It closes dialog 3, drops the owner's pending task and item, and
 * fills title and description from the item. It empties the other fields and resets the scroll to
 * 0.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39421ErrorRunnable implements Runnable {
  final Audio39421 audio;
  final AudioItem item;

  Audio39421ErrorRunnable(Audio39421 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Error path: only the item's own title and description are shown, and the metadata fields are
    // cleared.
    this.audio.removeDialog(3);
    this.audio.pendingInfoTask = null;
    this.audio.pendingAudioItem = null;
    this.audio.trackInfoTitle = item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.metadataText = "";
    this.audio.trackInfoDescription = item.description;
    this.audio.trackInfoScrollY = 0;
    // The flag is set before showDialog(2), in the same order as the metadata path.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);

    // The event label marks that the track info came from the error path, not from metadata.
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
