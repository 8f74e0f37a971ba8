/*
 * Runnable that ends a track info request for an Audio39436 without media metadata. It closes
 * dialog 3, clears trackInfoTask and pendingTrackItem, and sets title and description from the
 * captured item and every other track info field to an empty string. It then opens dialog 2 and
 * logs the error label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that still shows track info with only the item title and description when the file
 * could not be opened.
 */
final class Audio39436ErrorRunnable implements Runnable {
    final Audio39436 outer;
    final AudioItem item;
        Audio39436ErrorRunnable(Audio39436 audio, AudioItem audioItem) {
            
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.pendingTrackItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
