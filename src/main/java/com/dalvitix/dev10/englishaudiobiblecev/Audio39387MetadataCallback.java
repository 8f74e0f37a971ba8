package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39387MetadataCallback implements MetadataCallback {

	final Audio39387 this$0;
	final AudioItem item;

Audio39387MetadataCallback(Audio39387 activity, AudioItem audioitem)
{
     this$0 = activity;
     
     item = audioitem;
    
}

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        // The dialog with id 3 is closed first, before any fields change or dialog 2 is shown.
        this$0.removeDialog(3);
        Audio39387.access$4500(this$0);

        this$0.trackTitle = item.title;
        if (mediaMetadata != null) {
            this$0.trackArtist = mediaMetadata.artist;
            this$0.albumTitle = mediaMetadata.album;
            this$0.albumArtist = mediaMetadata.albumArtist;
        } else {
            this$0.trackArtist = "";
            this$0.albumTitle = "";
            this$0.albumArtist = "";
        }
        // Album art is always cleared on this path, even when metadata is present.
        this$0.trackAlbumArt = "";
        this$0.trackDuration = item.duration;
        Audio39387.access$4300(this$0);
        this$0.showTrackInfo = true;
        Audio39387.access$4700(this$0);

        // Dialog 2 is shown after the track fields and showTrackInfo are set, so it reads the
        // values for this item.
        this$0.showDialog(2);

        // tracking show track info usage
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
	
}
