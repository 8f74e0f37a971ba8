/*
 * Fallback for when a track's metadata cannot be read: fills the owner's track-info fields from
 * the item alone, blanks artist, album, year and shoutcast, and shows dialog 2 in place of dialog
 * 3.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39396ErrorRunnable implements Runnable {

    final Audio39396 owner;

    final AudioItem item;
    
    Audio39396ErrorRunnable(Audio39396 audio, AudioItem item) {

        owner = audio;

        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackTitle = item.title;

        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";

        owner.trackDescription = item.description;

        // The scroll position starts at 0 for each newly shown track.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
