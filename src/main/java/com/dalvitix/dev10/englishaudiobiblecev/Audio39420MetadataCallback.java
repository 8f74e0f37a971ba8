/*
 * Receives the metadata read for one AudioItem and copies it into the owner's track-info fields
 * before opening dialog 2. Title and description always come from the item itself, while artist,
 * album and year come from the metadata when it is present. The Shoutcast field is always emptied
 * and the scroll reset to 0, so the dialog opens at the top.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39420MetadataCallback implements MetadataCallback {
    final Audio39420 owner;
    final AudioItem item;

    Audio39420MetadataCallback(Audio39420 audio39420, AudioItem audioitem) {
        this.owner = audio39420;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata) {
        // Dialog 3 is dismissed before dialog 2 is shown with the new track info.
        owner.removeDialog(3);
        // Clearing trackInfoTask and pendingAudioItem ends the lookup that this callback answers.
        owner.trackInfoTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        // With no metadata the fields are cleared, so values from an earlier track are not shown.
        if(mediaMetadata != null) {
            owner.trackInfoArtist = mediaMetadata.artist;
            owner.trackInfoAlbum = mediaMetadata.album;
            owner.trackInfoYear = mediaMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before the dialog opens, so code run while it is shown sees info as
        // displayed.
        owner.trackInfoShown = true;
        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
