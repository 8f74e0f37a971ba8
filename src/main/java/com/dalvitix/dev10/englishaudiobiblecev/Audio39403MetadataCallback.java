/*
 * Turns a MediaMetadata result for one item into the owner's track-info fields and opens dialog 2.
 * The title and description always come from the item, and the artist, album and year come from
 * the metadata. The event is logged under the MediaMetadata label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39403MetadataCallback implements MetadataCallback {

  /** Inner reference to the outer object */
  final Audio39403 owner;

  /** The item whose info is shown */
  final AudioItem item;

  Audio39403MetadataCallback(final Audio39403 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata) {
    // No longer getting metadata
    owner.removeDialog(3);
    owner.pendingTask = null;
    owner.pendingItem = null;

    // Fill in the track info
    owner.trackInfoTitle = item.title;
    // A null result sets the three fields to empty strings rather than null.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, since this path never has stream data.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.trackInfoScrollY = 0;

    // Show the dialog
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
  }
}
