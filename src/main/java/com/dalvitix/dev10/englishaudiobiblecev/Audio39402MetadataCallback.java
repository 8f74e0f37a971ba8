/*
 * Takes the MediaMetadata result for one item, closes dialog 3 and clears the owner's pending task
 * and item. It then copies the title and description from the item and the artist, album and year
 * from the metadata into the owner's fields, opens dialog 2 and logs the event.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39402MetadataCallback implements com.dalvitix.dev10.englishaudiobiblecev.MetadataCallback
{
    final Audio39402 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata)
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than null, so no
        // values from an earlier track remain.
        if (mediaMetadata != null)
        {
            owner.trackInfoArtist = mediaMetadata.artist;
            owner.trackInfoAlbum = mediaMetadata.album;
            owner.trackInfoYear = mediaMetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio39402MetadataCallback(Audio39402 Audio39402, AudioItem audioItem)
    {
        owner = Audio39402;
        item = audioItem;
    }
}
