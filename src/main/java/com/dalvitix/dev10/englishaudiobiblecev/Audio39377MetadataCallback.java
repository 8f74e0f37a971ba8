package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from media metadata, falling back to blanks, then shows the track
 * info dialog.
 */
final class Audio39377MetadataCallback implements MetadataCallback {
    final Audio39377 this$0;
    final AudioItem val$item;

    Audio39377MetadataCallback(final Audio39377 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(final MediaMetadata mediaMetadata) {
        // Dialog 3 is closed before dialog 2 opens with the new track info.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoLoader = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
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
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
