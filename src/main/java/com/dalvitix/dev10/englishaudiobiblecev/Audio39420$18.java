package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39420$18 implements Runnable {
    final Audio39420 this$0;
    final AudioItem val$item;

    Audio39420$18(Audio39420 audio39420, AudioItem audioitem) {
        this.this$0 = audio39420;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio39420.access$4500(this$0);
        Audio39420.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.description;
        Audio39420.access$4300(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
        // The analytics label marks this as the error path, apart from the MediaMetadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
