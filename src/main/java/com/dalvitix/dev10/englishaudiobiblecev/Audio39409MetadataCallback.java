/*
 * Receives one item's MediaMetadata and shows it in the owner's dialog 2. It closes dialog 3 and
 * clears infoTask and pendingItem. It takes the title and description from the item and the
 * artist, album and year from the metadata, and resets the scroll offset before the dialog opens.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39409MetadataCallback implements MetadataCallback {
	
    final Audio39409 owner;
    final AudioItem item;

    Audio39409MetadataCallback(Audio39409 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    /**
     * With no metadata, artist, album and year are blank, so the dialog never shows stale values
     * from an earlier track.
     */
    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        owner.removeDialog(3);
        // Both references are cleared because the request has ended.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (mediametadata != null) {
            owner.trackInfoArtist = mediametadata.artist;
            owner.trackInfoAlbum = mediametadata.album;
            owner.trackInfoYear = mediametadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, since this path has no stream metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label tells this source apart from the error path in Audio39409ErrorRunnable.
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
