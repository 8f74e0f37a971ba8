/*
 * Applies a track-info result built only from the item. It ends the pending lookup on audio,
 * writes the item's title and description into the track-info fields with every other field blank,
 * replaces dialog 3 with dialog 2, and logs that the error path was taken.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when file metadata can't be read: shows the same track info dialog using only the
 * item's title and description.
 */
final class Audio39415ErrorRunnable implements Runnable {
    Audio39415ErrorRunnable(Audio39415 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio39415 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Zero puts the new dialog's scroll position back at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
