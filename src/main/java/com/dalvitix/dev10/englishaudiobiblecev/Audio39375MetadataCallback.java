/*
 * Callback for one AudioItem that copies any MediaMetadata it receives into the owner's track-info
 * fields and then opens dialog 2. Title and description always come from the item, never from the
 * metadata.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog once metadata has arrived; null metadata leaves artist, album and
 * year blank.
 */
final class Audio39375MetadataCallback implements MetadataCallback
{
  final Audio39375 owner;
  final AudioItem item;

  Audio39375MetadataCallback(Audio39375 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata) {
    // Dialog 3 is closed before dialog 2 is shown, so only one of the two is on screen.
    this.owner.removeDialog(3);
    // Nulling the task and the pending item marks the request as finished before the dialog opens.
    this.owner.trackInfoTask = null;
    this.owner.pendingAudioItem = null;
    this.owner.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is always blanked on this path, and scrolling restarts at the top for
    // the new track.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Set before showDialog so the flag is already true while dialog 2 is being built.
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
  }
}
