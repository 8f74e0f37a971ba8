package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39391$18 implements Runnable {
    final Audio39391 outer;
    final AudioItem item;

    Audio39391$18(Audio39391 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio39391.resetTrackInfoState(outer);
        // The view is prepared before the fields are filled here, which is the reverse of the
        // metadata callback.
        Audio39391.prepareTrackInfoView(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio39391.refreshTrackInfoView(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The analytics label marks that this path shows only the item's own title and
        // description.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
