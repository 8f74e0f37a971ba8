/*
 * Puts an Audio39433 activity into the same track info state as Audio39433MetadataCallback given
 * null metadata, using one bound item: infoTask and pendingItem cleared, scroll offset at 0,
 * showingTrackInfo true, and dialog 3 replaced by dialog 2. Only the logged label differs between
 * the two paths.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39433ErrorRunnable implements Runnable
{
    final com.dalvitix.dev10.englishaudiobiblecev.Audio39433 audio;
    final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item;

    Audio39433ErrorRunnable(com.dalvitix.dev10.englishaudiobiblecev.Audio39433 p1, com.dalvitix.dev10.englishaudiobiblecev.AudioItem p2)
    {
        this.audio = p1;
        this.item = p2;
        return;
    }

    @Override
    public final void run()
    {
        // Fallback when metadata could not be read: only the item's title and description are
        // shown, and the other fields are left empty so old values do not carry over.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag and all fields are set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // The event label marks this path as the error fallback, which separates it from the
        // metadata path in analytics.
        com.dalvitix.dev10.englishaudiobiblecev.Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        return;
    }
}
