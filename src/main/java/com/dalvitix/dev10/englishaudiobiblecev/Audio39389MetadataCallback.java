package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows the track info dialog from media metadata and falls back to empty fields when there is
 * none.
 */
final class Audio39389MetadataCallback implements MetadataCallback {
    final Audio39389 this$0;
    final AudioItem val$item;

    Audio39389MetadataCallback(Audio39389 audio39389, AudioItem audioItem) {
        this.this$0 = audio39389;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(com.dalvitix.dev10.englishaudiobiblecev.MediaMetadata mediaMetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never show together.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (mediaMetadata != null) {
            this.this$0.trackInfoArtist = mediaMetadata.artist;
            this.this$0.trackInfoAlbum = mediaMetadata.album;
            this.this$0.trackInfoYear = mediaMetadata.year;
        } else {
            // Empty strings rather than null are set, so the fields left over from the last track
            // are cleared.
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
