package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39388MetadataCallback implements MetadataCallback {
    final /* synthetic */ Audio39388 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio39388MetadataCallback(final Audio39388 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(final MediaMetadata mediaMetadata) {
        // Dialog 3 is closed before the track info is filled in and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no metadata the artist, album and year are cleared, so values from an earlier track
        // do not show.
        if (mediaMetadata != null) {
            this.this$0.trackInfoArtist = mediaMetadata.artist;
            this.this$0.trackInfoAlbum = mediaMetadata.album;
            this.this$0.trackInfoYear = mediaMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast info is always cleared, since this path only handles metadata of a single
        // item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
