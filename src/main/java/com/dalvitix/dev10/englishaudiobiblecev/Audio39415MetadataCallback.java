/*
 * Receives the file-metadata lookup's result for one item and turns it into the activity's
 * track-info state. It ends the pending lookup and takes the title and description from the item.
 * Artist, album and year come from the metadata when it is present. It then shows dialog 2 and
 * logs where the data came from.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39415MetadataCallback implements MetadataCallback {
    Audio39415MetadataCallback(Audio39415 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio39415 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        // Closes dialog 3 before dialog 2 shows the track info.
        audio.removeDialog(3);
        // Both are cleared before the dialog appears, so the activity no longer treats this lookup
        // as running.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        if(metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            // Missing metadata leaves blank fields rather than null strings, so the info dialog
            // shows empty rows.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast info never comes from file metadata, so it is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
