/*
 * Posted when an item's metadata cannot be read. It closes dialog 3 and clears infoLoadTask and
 * pendingAudioItem. It fills the owner's track-info fields from the item's title and description,
 * leaves every other field blank, and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39411ErrorRunnable implements Runnable {
    final Audio39411 owner;

    final AudioItem item;

    Audio39411ErrorRunnable(Audio39411 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingAudioItem = null;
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
