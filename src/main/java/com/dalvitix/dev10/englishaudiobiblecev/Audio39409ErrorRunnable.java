/*
 * Closes dialog 3, clears the owner's infoTask and pendingItem, and copies the item's title and
 * description. It blanks the artist, album, year and Shoutcast text, then opens dialog 2 and logs
 * through Analytics.logEvent.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback that shows track info with only title and description when the metadata could not be
 * read.
 */
final class Audio39409ErrorRunnable implements Runnable {

    final Audio39409 owner;
    final AudioItem item;

    Audio39409ErrorRunnable(Audio39409 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }
    
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for the new content.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
	
}
