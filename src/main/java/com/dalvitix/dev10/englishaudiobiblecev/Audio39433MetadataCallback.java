/*
 * Metadata callback bound to an Audio39433 activity and one item. Title and description always
 * come from the item, artist, album and year come from the metadata when it is not null, and
 * shoutcast is always blank. infoTask and pendingItem are cleared and trackInfoScrollY is reset to
 * 0 before showingTrackInfo is set and showDialog(2) runs, and the event is logged as
 * "MediaMetadata".
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39433MetadataCallback implements com.dalvitix.dev10.englishaudiobiblecev.MetadataCallback
{
    final com.dalvitix.dev10.englishaudiobiblecev.Audio39433 audio;
    final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item;

    Audio39433MetadataCallback(com.dalvitix.dev10.englishaudiobiblecev.Audio39433 p1, com.dalvitix.dev10.englishaudiobiblecev.AudioItem p2)
    {
        this.audio = p1;
        this.item = p2;
        return;
    }

    /**
     * Fills the track info fields from the loaded metadata, or leaves artist, album and year empty
     * when there is none, then shows dialog 2. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(com.dalvitix.dev10.englishaudiobiblecev.MediaMetadata p5)
    {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // For example, null metadata gives empty artist, album and year, while the title still
        // comes from the item.
        if (p5 != null) {
            this.audio.trackInfoArtist = p5.artist;
            this.audio.trackInfoAlbum = p5.album;
            this.audio.trackInfoYear = p5.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        com.dalvitix.dev10.englishaudiobiblecev.Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
        return;
    }
}
