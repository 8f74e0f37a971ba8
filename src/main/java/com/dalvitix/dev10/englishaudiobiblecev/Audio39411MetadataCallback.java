/*
 * Receives one item's MediaMetadata, closes dialog 3 and clears the owner's infoLoadTask and
 * pendingAudioItem. It then fills the track-info fields, opens dialog 2 and logs the MediaMetadata
 * label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39411MetadataCallback implements MetadataCallback {
    final Audio39411 owner;

    final AudioItem item;

    Audio39411MetadataCallback(Audio39411 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so no values from an earlier
        // track remain.
        if (mediametadata != null) {
            owner.trackInfoArtist = mediametadata.artist;
            owner.trackInfoAlbum = mediametadata.album;
            owner.trackInfoYear = mediametadata.year;
        } else {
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
}
