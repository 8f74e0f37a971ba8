/*
 * Runnable that closes dialog 3, stops the loading and progress updates, fills the track-info
 * fields from the item alone with blank metadata, then shows dialog 2 and logs an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39386ErrorRunnable implements Runnable {
    final Audio39386 audio;
    final AudioItem item;

    Audio39386ErrorRunnable(Audio39386 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.finishTrackInfoLoading();
        audio.stopProgressUpdates();
        audio.infoFileName = item.fileName;
        audio.infoTitle = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        audio.prepareTrackInfo();
        audio.trackInfoRequested = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
