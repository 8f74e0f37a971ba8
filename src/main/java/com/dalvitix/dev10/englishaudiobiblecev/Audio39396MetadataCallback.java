/*
 * Receives the metadata read for an item and copies it, together with the item's own title and
 * description, into the owner's track-info fields before opening dialog 2; it differs from the
 * error runnable only in taking artist, album and year from the metadata.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39396MetadataCallback implements MetadataCallback {

    final Audio39396 owner;

    final AudioItem item;
    
    Audio39396MetadataCallback(Audio39396 audio, AudioItem item) {

        owner = audio;

        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {

        // Removes dialog 3 before showing the track info in dialog 2.
        owner.removeDialog(3);

        // Cleared first so that no field from an earlier track carries over.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackTitle = item.title;

        // A null metadata blanks these three fields instead of leaving the earlier values in
        // place.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);

        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
