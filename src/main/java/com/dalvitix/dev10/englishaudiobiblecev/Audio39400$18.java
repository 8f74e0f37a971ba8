package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39400$18 implements Runnable {
    final Audio39400 owner;
    final AudioItem item;

    Audio39400$18(Audio39400 audio39400, AudioItem audioitem) {
        owner = audio39400;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio39400.resetTrackInfo(owner);
        // Unlike the metadata callback, this prepares the dialog before filling in the fields,
        // using only the item's own title and description.
        Audio39400.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio39400.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
