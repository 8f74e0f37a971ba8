package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Display a dialog with the current track's metadata
 */
final class TrackMetadataCallback implements MetadataCallback {

    /** The parent activity */
    final Audio39393 owner;

    /** The track to obtain the metadata description for */
    final AudioItem item;

    /**
     * Constructor
     * @param id  ref to the parent activity
     * @param io  ref to the track to obtain the metadata description for
     */
    TrackMetadataCallback(Audio39393 id, AudioItem io) {
        owner = id;
        item = io;
    }

    /**
     * Display track info
     * @param  metadata  the metadata
     */
    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, and this order is the same as in
        // TrackInfoErrorRunnable.
        owner.removeDialog(3);
        Audio39393.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // A null metadata still shows the dialog, with artist, album and year left empty.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path never fills the shoutcast field.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39393.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio39393.access$4700(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
