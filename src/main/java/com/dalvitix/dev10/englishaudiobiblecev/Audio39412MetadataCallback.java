/*
 * Takes the outcome of a metadata lookup for one AudioItem and writes it into the owning
 * activity's track info fields, then shows the info dialog. The item always supplies the title and
 * description. The metadata supplies only album, artist and date, and empty strings replace all
 * three when it is absent.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fills the track info fields from stream metadata, falling back to empty strings, then replaces
 * dialog 3 with dialog 2.
 */
final class Audio39412MetadataCallback implements MetadataCallback
{
    final Audio39412 owner;
    final AudioItem item;

    Audio39412MetadataCallback(Audio39412 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metaData)
    {
        // The lookup has finished by the time this runs, so the task and pending item are cleared
        // together with the progress dialog.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        
        owner.trackInfoTitle = item.title;
        if (metaData != null)
        {
            // The strings are copied unchanged, so a null field inside the metadata reaches the
            // activity as null rather than as an empty string.
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoDate = metaData.year;
        }
        else
        {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoDate = "";
        }
        // Details are always cleared here because media metadata supplies none.
        owner.trackInfoDetails = "";
        owner.trackInfoDescription = item.description;
        
        // The scroll offset goes back to 0 so the text of the new item opens at its start.
        owner.trackInfoScrollY = 0;

        // Set before showDialog so code it runs sees the info dialog as open.
        owner.showingTrackInfo = true;
        
        
        owner.showDialog(2);
        
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
