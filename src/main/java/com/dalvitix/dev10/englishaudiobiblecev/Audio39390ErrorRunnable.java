/*
 * Fallback run when an item's asset could not be opened. It writes the owner's track-info fields
 * directly, clears the task and the pending item, opens dialog 2 after closing dialog 3, and logs
 * under an error label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39390ErrorRunnable implements Runnable {
    final Audio39390 audio;
    final AudioItem item;
    
    Audio39390ErrorRunnable(Audio39390 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Shows the same track info dialog as the metadata path, but only with the item's own title
     * and description.
     */
    @Override public final void run() {
        this.audio.removeDialog(3);
        // Clearing both fields tells the owner that no request is in flight any more.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
