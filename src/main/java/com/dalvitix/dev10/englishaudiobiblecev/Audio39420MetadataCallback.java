package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39420MetadataCallback implements MetadataCallback {
    final Audio39420 this$0;
    final AudioItem val$item;

    Audio39420MetadataCallback(Audio39420 audio39420, AudioItem audioitem) {
        this.this$0 = audio39420;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata) {
        // Dialog 3 is dismissed before dialog 2 is shown with the new track info.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackInfoTitle = val$item.title;
        // With no metadata the fields are cleared, so values from an earlier track are not shown.
        if(mediaMetadata != null) {
            this$0.trackInfoArtist = mediaMetadata.artist;
            this$0.trackInfoAlbum = mediaMetadata.album;
            this$0.trackInfoYear = mediaMetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before the dialog opens, so code run while it is shown sees info as
        // displayed.
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
