/*
 * Receives parsed metadata for one item and fills the track-info fields, then shows dialog 2 and
 * logs an analytics event.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39386MetadataCallback implements MetadataCallback {

    final Audio39386 audio;
    final AudioItem item;

    Audio39386MetadataCallback(Audio39386 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata m) {
        audio.removeDialog(3);
        audio.finishTrackInfoLoading();
        audio.infoFileName = item.fileName;
        // Null metadata yields empty strings for title, album and year, so later code never sees
        // null in these fields.
        if (m != null) {
            audio.infoTitle = m.title;
            audio.infoAlbum = m.album;
            audio.infoYear = m.year;
        } else {
            audio.infoTitle = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        audio.prepareTrackInfo();
        audio.trackInfoRequested = true;
        audio.stopProgressUpdates();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
