package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39411$17 implements MetadataCallback {
    final Audio39411 owner;

    final AudioItem item;

    Audio39411$17(Audio39411 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        owner.removeDialog(3);
        Audio39411.access$4500(owner);
        owner.trackInfoTitle = item.title;
        if (mediametadata != null) {
            owner.trackInfoArtist = mediametadata.artist;
            owner.trackInfoAlbum = mediametadata.album;
            owner.trackInfoYear = mediametadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39411.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio39411.access$4700(owner);
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
