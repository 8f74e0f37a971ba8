/*
 * Clears infoTask and pendingItem for one Audio39430 item and fills title and description from the
 * item. It blanks artist, album, year and shoutcast, resets the scroll offset to 0 and sets
 * showingTrackInfo before opening dialog 2. The result matches Audio39430MetadataCallback given
 * null metadata.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when the asset could not be opened: the dialog shows only the item's own title and
 * description.
 */
final class Audio39430ErrorRunnable implements Runnable
{
  Audio39430ErrorRunnable(Audio39430 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.infoTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // Same dialog as the metadata path; the event label records that it came from the error case.
    this.owner.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  final AudioItem item;
  final Audio39430 owner;
}
