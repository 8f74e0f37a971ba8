/*
 * Receives the MediaMetadata for one item and shows it. It ends the owner's track-info request,
 * copies the title and description from the item and the artist, album and year from the metadata,
 * opens dialog 2 and logs the MediaMetadata label.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39407MetadataCallback implements MetadataCallback {
    final	Audio39407	owner;    final	AudioItem	item;

    Audio39407MetadataCallback(Audio39407 _pthis, AudioItem audioItem) {
        owner = _pthis;
        item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Closes dialog 3 before the info dialog is shown in its place.
        owner.removeDialog(3);
        // The task and pending item are cleared because this request has finished.
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Without metadata the fields are set to empty strings rather than null, so later uses
        // need no null checks.
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        owner.trackInfoShoutcast = "";
        // The description always comes from the item, never from the metadata.
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The showingTrackInfo flag is set before dialog 2 is opened.
        owner.showDialog(2);
        Analytics.logDetail("Audio", "Show Track Info", "MediaMetadata");
    }
}
