package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39420ErrorRunnable implements Runnable {
    final Audio39420 this$0;
    final AudioItem val$item;

    Audio39420ErrorRunnable(Audio39420 audio39420, AudioItem audioitem) {
        this.this$0 = audio39420;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
        // The analytics label marks this as the error path, apart from the MediaMetadata path.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
