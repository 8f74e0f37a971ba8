package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback used when metadata cannot be read from the asset; shows only the item's own title and
 * description.
 */
final class Audio39412ErrorRunnable implements Runnable
{
    final Audio39412 this$0;
    final AudioItem val$a;

    Audio39412ErrorRunnable(Audio39412 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;

        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoAlbum = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoDate = "";
        this$0.trackInfoDetails = "";
        this$0.trackInfoDescription = val$a.description;
        
        this$0.trackInfoScrollY = 0;
        
        this$0.showingTrackInfo = true;
        
        this$0.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
