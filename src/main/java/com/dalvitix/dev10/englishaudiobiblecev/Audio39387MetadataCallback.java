/*
 * Receives the metadata read for one item and copies it into the owner's track fields, taking
 * title and duration from the item itself. It then replaces loading dialog 3 with track-info
 * dialog 2 and logs the event. A null metadata object leaves the artist and album fields empty
 * rather than failing.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39387MetadataCallback implements MetadataCallback {

	final Audio39387 owner;
	final AudioItem item;

Audio39387MetadataCallback(Audio39387 activity, AudioItem audioitem)
{
     owner = activity;
     
     item = audioitem;
    
}

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        // The dialog with id 3 is closed first, before any fields change or dialog 2 is shown.
        owner.removeDialog(3);
        Audio39387.access$4500(owner);

        owner.trackTitle = item.title;
        if (mediaMetadata != null) {
            // Artist, album and album artist are copied exactly as the metadata object holds them,
            // with no null or empty checks.
            owner.trackArtist = mediaMetadata.artist;
            owner.albumTitle = mediaMetadata.album;
            owner.albumArtist = mediaMetadata.albumArtist;
        } else {
            owner.trackArtist = "";
            owner.albumTitle = "";
            owner.albumArtist = "";
        }
        // Album art is always cleared on this path, even when metadata is present.
        owner.trackAlbumArt = "";
        owner.trackDuration = item.duration;
        Audio39387.access$4300(owner);
        owner.showTrackInfo = true;
        Audio39387.access$4700(owner);

        // Dialog 2 is shown after the track fields and showTrackInfo are set, so it reads the
        // values for this item.
        owner.showDialog(2);

        // tracking show track info usage
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
	
}
