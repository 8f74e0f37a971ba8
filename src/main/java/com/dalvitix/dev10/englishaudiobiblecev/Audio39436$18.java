package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that still shows track info with only the item title and description when the file
 * could not be opened.
 */
final class Audio39436$18 implements Runnable {
    final Audio39436 outer;
    final AudioItem item;
        Audio39436$18(Audio39436 audio, AudioItem audioItem) {
            
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            
            outer.removeDialog(3);
            // Cleared first so no stale fields from an earlier track remain.
            outer.clearTrackInfo();
            outer.showTrackInfoPanel();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
