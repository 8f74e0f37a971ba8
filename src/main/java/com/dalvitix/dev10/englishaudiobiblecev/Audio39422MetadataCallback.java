/*
 * Takes the metadata read for one AudioItem and shows it in the owner's track info dialog, dialog
 * 2. Title and description always come from the item, and artist, album and year come from the
 * metadata when it is non-null.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39422MetadataCallback implements MetadataCallback {
    final Audio39422 owner;
    final AudioItem audioItem;

    Audio39422MetadataCallback (Audio39422 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata (MediaMetadata meta) {
        // Dismisses dialog 3 before showing the track info in dialog 2.
        owner.removeDialog(3);
        // Clearing infoLoadTask and pendingAudioItem ends the lookup this callback answers.
        owner.infoLoadTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = audioItem.title;
        // Without metadata the fields are blanked so values from a previous track never show.
        if (meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
            owner.trackInfoYear = meta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field and the scroll position are reset on every call, so the dialog opens
        // at the top with no stale Shoutcast text.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
