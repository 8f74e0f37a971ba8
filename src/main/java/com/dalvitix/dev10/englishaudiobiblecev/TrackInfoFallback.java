/*
 * Runnable that shows track info for an item without stream metadata. It dismisses dialog 3,
 * clears the pending task and selection, fills the title and description from the item, blanks the
 * other fields, resets scrolling, opens dialog 2 and logs an analytics detail.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoFallback implements Runnable {

    final Audio39408 activity;

    final AudioItem item;

    TrackInfoFallback(Audio39408 activity, AudioItem item) {

        this.activity = activity;

        this.item = item;

    }

    @Override
    public final void run() {

        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.selectedItem = null;

        activity.trackInfoTitle = item.title;
        // The chained assignment gives all four fields the same empty string.
        activity.trackInfoArtist = activity.trackInfoAlbum
                = activity.trackInfoYear
                = activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

    }

}
