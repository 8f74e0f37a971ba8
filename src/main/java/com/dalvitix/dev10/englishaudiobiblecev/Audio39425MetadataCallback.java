/*
 * Receives the metadata read for one audio item and turns it into the activity's track info. Title
 * and description come from the item, artist, album and year come from the metadata, and the
 * shoutcast text is always empty. Every field is written before showDialog(2), and then the event
 * is logged.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from the metadata and swaps dialog 3 for dialog 2.
 */
final class Audio39425MetadataCallback implements MetadataCallback {
  final Audio39425 audio;
  final AudioItem item;

  Audio39425MetadataCallback(Audio39425 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata) {
    audio.removeDialog(3);
    // Both references are nulled here as in the error path, so either outcome leaves them cleared.
    audio.trackInfoTask = null;
    audio.pendingAudioItem = null;
    audio.trackInfoTitle = item.title;
    // With null metadata, the artist, album and year are blanked so values from the previous track
    // do not show.
    if (metadata != null) {
      audio.trackInfoArtist = metadata.artist;
      audio.trackInfoAlbum = metadata.album;
      audio.trackInfoYear = metadata.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
  }
}
