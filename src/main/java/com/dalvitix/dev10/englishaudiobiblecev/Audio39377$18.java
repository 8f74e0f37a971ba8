package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows track info with only the item's own title and description when the file descriptor could
 * not be read.
 */
final class Audio39377$18 implements Runnable {
    final Audio39377 this$0;
    final AudioItem val$item;

    Audio39377$18(final Audio39377 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio39377.clearTrackInfoViews(this.this$0);
        // Here the view is refreshed before the fields are filled and before showingTrackInfo is
        // set, the reverse of the metadata path.
        Audio39377.refreshTrackInfoView(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio39377.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
