package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows only the item's title and description when no metadata could be read.
 */
final class Audio39425$18 implements Runnable {
  final Audio39425 audio;
  final AudioItem item;

  Audio39425$18(Audio39425 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    // Cleared before the fields are set; the order differs from Audio39425$17 but the result is
    // the same.
    audio.clearDialogMessage();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.configureTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
