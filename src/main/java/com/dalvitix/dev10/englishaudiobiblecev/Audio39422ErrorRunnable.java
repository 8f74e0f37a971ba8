/*
 * Runnable that shows track info for an item whose metadata could not be read, logging the
 * AssetFileDescriptor error label. It clears infoLoadTask and pendingAudioItem and copies the
 * item's title and description. It blanks artist, album, year and Shoutcast, resets the scroll,
 * sets showingTrackInfo and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39422ErrorRunnable implements Runnable {
    final Audio39422 owner;
    final AudioItem audioItem;

    Audio39422ErrorRunnable (Audio39422 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run () {
        // Fallback when the track's file cannot be opened: show title and description only, with
        // other fields blank.
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
