/*
 * Turns one media-metadata lookup for an AudioItem into the outer Audio39391's track-info dialog.
 * It clears the in-flight task and pending item, then copies artist, album and year from the
 * metadata, or blanks all three when the metadata is null. The title and description always come
 * from the item, and the statistics field is always left empty.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39391MetadataCallback implements MetadataCallback {
    final Audio39391 outer;
    final AudioItem item;

    Audio39391MetadataCallback(Audio39391 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata meta) {
        // Closes the dialog with id 3 before the info dialog with id 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (meta != null) {
            outer.trackInfoArtist = meta.artist;
            outer.trackInfoAlbum = meta.album;
            outer.trackInfoYear = meta.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so the dialog is built with this track's info.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
