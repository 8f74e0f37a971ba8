/*
 * Turns the metadata for one Audio39400 item into the track-info dialog. It ends the pending
 * lookup, copies artist, album and year when present, keeps the item's own title and description,
 * and logs the MediaMetadata source.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39400MetadataCallback implements MetadataCallback {
    final Audio39400 owner;
    final AudioItem item;

    Audio39400MetadataCallback(Audio39400 audio39400, AudioItem audioitem) {
        owner = audio39400;
        item = audioitem;
    }

    /**
     * Fills the track-info fields and shows dialog 2 in place of dialog 3. If no metadata is
     * available, artist, album and year are left blank.
     */
    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        owner.removeDialog(3);
        // The load task and pending item are dropped first, which marks the lookup as finished
        // before the info dialog replaces the progress one.
        owner.infoLoadTask = null;
        owner.pendingAudioItem = null;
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
        // There is no shoutcast data for local metadata, so the field is cleared so that an
        // earlier value does not show.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // A scroll offset of 0 opens the new info at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
