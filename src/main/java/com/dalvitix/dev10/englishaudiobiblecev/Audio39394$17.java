package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39394$17 implements MetadataCallback {
    final Audio39394 owner;
    final AudioItem item;

    Audio39394$17(Audio39394 me, AudioItem afitem) {
        owner = me;
        item = afitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 opens with the track info.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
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
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
