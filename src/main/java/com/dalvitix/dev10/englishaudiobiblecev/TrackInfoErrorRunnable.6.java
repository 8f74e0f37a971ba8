package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioItem item;

    TrackInfoErrorRunnable(Audio39423 audio, AudioItem audioItem) {
        super();
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the metadata path but with blank artist, album and year, used when
        // reading the file fails.
        audio.removeDialog(3);
        Audio39423.access$4500(audio);
        Audio39423.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio39423.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The event label tells this path apart from the MediaMetadata path in analytics.
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio39423 audio;
}
