/*
 * Resets the owner's track-info state after a failed metadata read and opens dialog 2 using only
 * the item's own title and description. It clears trackInfoTask and pendingAudioItem so the owner
 * no longer holds a pending request, then logs the AssetFileDescriptor error path to Analytics.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback used when no metadata can be read: shows the item's title and description, with every
 * other field blank.
 */
final class Audio39375ErrorRunnable
  implements Runnable
{
  final Audio39375 owner;
  final AudioItem item;

  Audio39375ErrorRunnable(Audio39375 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingAudioItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
