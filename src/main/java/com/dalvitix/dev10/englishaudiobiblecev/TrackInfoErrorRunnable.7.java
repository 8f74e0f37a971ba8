package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio39434 outer;

  final AudioItem item;

  TrackInfoErrorRunnable(Audio39434 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Fallback when metadata cannot be read: the dialog shows only the item's own title and
   * description.
   */
  @Override
  public final void run() {
    outer.removeDialog(3);

    outer.cleanUpPendingTrackInfoLoad();

    outer.stopProgressDialogTimer();

    outer.trackInfoTitle = item.title;

    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";

    outer.trackInfoDescription = item.description;

    outer.prepareTrackInfoData();

    outer.showingTrackInfo = true;

    outer.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
