package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39398$18 implements Runnable
{
  final Audio39398 audio;
  final AudioItem item;

  Audio39398$18(Audio39398 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio39398.access$4500(this.audio);
    Audio39398.access$4700(this.audio);
    // This is the fallback when metadata cannot be read: only title and description are shown, and
    // the other fields are blanked.
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio39398.access$4300(this.audio);
    this.audio.showingTrackInfo = true;
    // The dialog is shown even though no metadata was read.
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
