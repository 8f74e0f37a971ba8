package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Handle errors retrieving metadata
 */
final class TrackInfoErrorRunnable implements Runnable {

    /** The parent activity */
    final Audio39393 owner;

    /** The track to obtain the metadata description for */
    final AudioItem item;

    /**
     * Constructor
     * @param id  ref to the parent activity
     * @param io  ref to the track to obtain the metadata description for
     */
    TrackInfoErrorRunnable(Audio39393 id, AudioItem io) {
        owner = id;
        item = io;
    }

    /**
     * Display just the title and description
     */
    @Override
    public final void run() {
        // This does the same steps as TrackMetadataCallback, except that the artist, album and
        // year fields are always empty.
        owner.removeDialog(3);
        Audio39393.access$4500(owner);
        Audio39393.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39393.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The event label differs from the success path, so the two outcomes can be told apart.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
