/*
 * Fills the owning activity's track info fields from the item alone and then switches from dialog
 * 3 to dialog 2. The activity's fields are written directly, so they must be visible within this
 * package.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback used when metadata cannot be read from the asset; shows only the item's own title and
 * description.
 */
final class Audio39412ErrorRunnable implements Runnable
{
    final Audio39412 owner;
    final AudioItem item;

    Audio39412ErrorRunnable(Audio39412 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown. Clearing trackInfoTask and
        // pendingTrackItem marks the lookup as finished.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoDate = "";
        owner.trackInfoDetails = "";
        owner.trackInfoDescription = item.description;
        
        // The offset is reset to 0 so the description of the new item starts at the top.
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
