package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39407MetadataCallback implements MetadataCallback {
    final	Audio39407	this$0;    final	AudioItem	val$item;

    Audio39407MetadataCallback(Audio39407 _pthis, AudioItem audioItem) {
        this$0 = _pthis;
        val$item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Closes dialog 3 before the info dialog is shown in its place.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Without metadata the fields are set to empty strings rather than null, so later uses
        // need no null checks.
        if(metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // The showingTrackInfo flag is set before dialog 2 is opened.
        this$0.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
