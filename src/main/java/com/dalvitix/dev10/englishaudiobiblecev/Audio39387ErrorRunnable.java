/*
 * Runs when a track's info could not be read. It closes loading dialog 3, fills the owner's track
 * fields with only the item's title and duration, blanks every other field, then shows track-info
 * dialog 2 and logs the failure source.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39387ErrorRunnable implements Runnable {

	final Audio39387 owner;
	final AudioItem item;

Audio39387ErrorRunnable(Audio39387 activity, AudioItem audioitem)
{
     owner = activity;
     
     item = audioitem;
    
}

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio39387.access$4500(owner);
        Audio39387.access$4700(owner);

        owner.trackTitle = item.title;
        // Artist, album and art are blanked because no metadata was read on this path.
        owner.trackArtist = "";
        owner.albumTitle = "";
        owner.albumArtist = "";
        owner.trackAlbumArt = "";
        owner.trackDuration = item.duration;
        // Same field order as the metadata callback, but access$4700 runs before the fields are
        // filled here.
        Audio39387.access$4300(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);

        // tracking show track info usage
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
	
    
}
