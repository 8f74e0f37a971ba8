package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from stream metadata, falling back to empty strings, then replaces
 * dialog 3 with dialog 2.
 */
final class Audio39412MetadataCallback implements MetadataCallback
{
    final Audio39412 this$0;
    final AudioItem val$a;

    Audio39412MetadataCallback(Audio39412 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metaData)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        
        this$0.trackInfoTitle = val$a.title;
        if (metaData != null)
        {
            this$0.trackInfoAlbum = metaData.album;
            this$0.trackInfoArtist = metaData.artist;
            this$0.trackInfoDate = metaData.year;
        }
        else
        {
            this$0.trackInfoAlbum = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoDate = "";
        }
        // Details are always cleared here because media metadata supplies none.
        this$0.trackInfoDetails = "";
        this$0.trackInfoDescription = val$a.description;
        
        this$0.trackInfoScrollY = 0;

        // Set before showDialog so code it runs sees the info dialog as open.
        this$0.showingTrackInfo = true;
        
        
        this$0.showDialog(2);
        
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
