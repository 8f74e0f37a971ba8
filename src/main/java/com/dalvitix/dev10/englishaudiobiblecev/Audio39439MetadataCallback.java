package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39439MetadataCallback implements MetadataCallback
{
  final Audio39439 outer;
  final AudioItem item;

  Audio39439MetadataCallback(Audio39439 paramAudio39439, AudioItem paramAudioItem)
  {
    this.outer = paramAudio39439;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(MediaMetadata paramMediaMetadata)
  {
    // Dialog 3 is removed before the track info dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // With no metadata, the fields are cleared to empty strings, not left holding values from an
    // earlier track.
    if (paramMediaMetadata != null)
    {
      this.outer.trackInfoArtist = paramMediaMetadata.artist;
      this.outer.trackInfoAlbum = paramMediaMetadata.album;
      this.outer.trackInfoYear = paramMediaMetadata.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // It is always cleared, because this metadata path has no Shoutcast data.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
  }
}
