package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Closes dialog 3 and shows dialog 2 with the track details. Null metadata leaves artist, album
 * and year empty instead of keeping the previous track's values.
 */
final class TrackMetadataCallback implements MetadataCallback {

    final Audio39408 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio39408 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onMetadataLoaded(MediaMetadata meta) {
        activity.removeDialog(3);
        activity.cancelTrackInfoLoading();

        activity.trackInfoTitle = item.title;

        if (meta != null) {

            activity.trackInfoArtist = meta.artist;
            activity.trackInfoAlbum = meta.album;
            activity.trackInfoYear = meta.year;

        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
