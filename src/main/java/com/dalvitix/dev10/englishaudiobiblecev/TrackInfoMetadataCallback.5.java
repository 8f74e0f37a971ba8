package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoMetadataCallback implements MetadataCallback {
  final Audio39434 outer;

  final AudioItem item;

  TrackInfoMetadataCallback(Audio39434 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Dialog 3 is taken down and dialog 2 shown, so the track info replaces the progress dialog.
   */
  @Override
  public final void onMediaMetadata(MediaMetadata metadata) {
    outer.removeDialog(3);

    outer.cleanUpPendingTrackInfoLoad();

    outer.trackInfoTitle = item.title;

    // Without metadata the fields are cleared so values from a previous track are not shown.
    if (metadata != null) {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    } else {

      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";

    outer.trackInfoDescription = item.description;

    // The fields must be set before this call and before showingTrackInfo and showDialog(2).
    outer.prepareTrackInfoData();

    outer.showingTrackInfo = true;

    outer.stopProgressDialogTimer();

    outer.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
