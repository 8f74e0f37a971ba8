/*
 * Runs when metadata for an item could not be read. It ends the owner's pending track-info request
 * and fills the owner's track-info fields from the item alone, then opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39402ErrorRunnable
    implements Runnable
{
    final Audio39402 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and the Shoutcast text are set to empty strings, so nothing from an
        // earlier track stays in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for the new content.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // Shows just the item's title and description when no metadata could be read.
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio39402ErrorRunnable(Audio39402 Audio39402, AudioItem audioitem)
    {
        owner = Audio39402;
        item = audioitem;
    }
}
