/*
 * Handles the asset-descriptor error path for Audio39400. It ends the in-flight load, blanks every
 * field the item cannot supply, and replaces dialog 3 with the track-info dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39400ErrorRunnable implements Runnable {
    final Audio39400 owner;
    final AudioItem item;

    Audio39400ErrorRunnable(Audio39400 audio39400, AudioItem audioitem) {
        owner = audio39400;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both references are cleared before the dialog opens, so no lookup is still marked in
        // flight.
        owner.infoLoadTask = null;
        owner.pendingAudioItem = null;
        // Only the item's own title and description are used.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
