/*
 * Turns a finished metadata lookup for one item into the owner's track info: dialog 3 is closed,
 * the pending task and item are dropped, artist, album and year come from the metadata, title and
 * description from the item, and dialog 2 is then opened.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39394MetadataCallback implements MetadataCallback {
    final Audio39394 owner;
    final AudioItem item;

    Audio39394MetadataCallback(Audio39394 me, AudioItem afitem) {
        owner = me;
        item = afitem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 opens with the track info.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackTitle = item.title;
        // A null metadata object is accepted and blanks all three fields instead of throwing.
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
