package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39387ErrorRunnable implements Runnable {

	final Audio39387 this$0;
	final AudioItem item;

Audio39387ErrorRunnable(Audio39387 activity, AudioItem audioitem)
{
     this$0 = activity;
     
     item = audioitem;
    
}

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio39387.access$4500(this$0);
        Audio39387.access$4700(this$0);

        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.albumTitle = "";
        this$0.albumArtist = "";
        this$0.trackAlbumArt = "";
        this$0.trackDuration = item.duration;
        // Same field order as the metadata callback, but access$4700 runs before the fields are
        // filled here.
        Audio39387.access$4300(this$0);
        this$0.showTrackInfo = true;
        this$0.showDialog(2);

        // tracking show track info usage
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
	
    
}
