/*
 * Runnable that replaces any track info with only the item's title and description, blanks the
 * other fields, then swaps dialog 3 for dialog 2 and logs the fallback.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows only the item's title and description when no metadata could be read.
 */
final class Audio39425ErrorRunnable implements Runnable {
  final Audio39425 audio;
  final AudioItem item;

  Audio39425ErrorRunnable(Audio39425 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingAudioItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Scroll position is reset so the info opens at the top, not where a previous view left it.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
