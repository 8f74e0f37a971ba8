package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39407ErrorRunnable implements Runnable {
    final	Audio39407	this$0;    final	AudioItem	val$item;

    Audio39407ErrorRunnable(Audio39407 _pthis, AudioItem audioItem) {
        this$0 = _pthis;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when metadata cannot be read: the title and description come from the item and
        // all other fields are blanked.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The event label names this path so that it can be told apart from the MediaMetadata
        // path.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
