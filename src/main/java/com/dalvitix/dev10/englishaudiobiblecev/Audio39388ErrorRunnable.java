package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39388ErrorRunnable implements Runnable {
    final /* synthetic */ Audio39388 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio39388ErrorRunnable(final Audio39388 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Fallback when no metadata could be read: only the item's title and description are
        // shown, and the other fields are cleared so earlier values do not linger.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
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
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
