/*
 * MetadataCallback for one AudioItem of an Audio39439. It closes dialog 3, clears trackInfoTask
 * and trackInfoItem, and rewrites all the owner's track info fields from the item and the optional
 * metadata. It then opens dialog 2 and logs the event under the MediaMetadata label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39439MetadataCallback implements MetadataCallback
{
  final Audio39439 outer;
  final AudioItem item;

  Audio39439MetadataCallback(Audio39439 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata)
  {
    // Dialog 3 is removed before the track info dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // With no metadata, the fields are cleared to empty strings, not left holding values from an
    // earlier track.
    if (metadata != null)
    {
      this.outer.trackInfoArtist = metadata.artist;
      this.outer.trackInfoAlbum = metadata.album;
      this.outer.trackInfoYear = metadata.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // It is always cleared, because this metadata path has no Shoutcast data.
    this.outer.trackInfoShoutcast = "";
    // The description, like the title, always comes from the captured item, whether or not
    // metadata arrived.
    this.outer.trackInfoDescription = this.item.description;
    // Reset to 0 for each track shown.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
  }
}
