package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when file metadata can't be read: shows the same track info dialog using only the
 * item's title and description.
 */
final class Audio39415$18 implements Runnable {
    Audio39415$18(Audio39415 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio39415 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio39415.access$4500(audio);
        // This calls the same helpers as the metadata callback, but with access$4700 before the
        // fields are filled rather than after them.
        Audio39415.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39415.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
