package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows only the item's title and description when no metadata is available.
 */
final class Audio39373$18 implements Runnable {
  final AudioItem item;
  final Audio39373 outer;
  
  Audio39373$18(Audio39373 audio39373, AudioItem item) {
    super();
    outer = audio39373;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.resetTrackInfoState();
    // Unlike Audio39373$17, visibility is refreshed before showingTrackInfo is set.
    outer.refreshTrackInfoVisibility();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoLayout();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
