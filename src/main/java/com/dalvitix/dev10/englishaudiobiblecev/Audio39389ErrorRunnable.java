package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when the asset's metadata could not be read: shows track info with only the item's
 * title and description.
 */
final class Audio39389ErrorRunnable implements java.lang.Runnable {
    final Audio39389 this$0;
    final AudioItem val$item;

    Audio39389ErrorRunnable(Audio39389 audio39389, AudioItem audioItem) {
        this.this$0 = audio39389;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The label tells this path apart from the metadata path in analytics.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
