package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39409MetadataCallback implements MetadataCallback {
	
    final Audio39409 this$0;
    final AudioItem val$item;

    Audio39409MetadataCallback(Audio39409 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    /**
     * With no metadata, artist, album and year are blank, so the dialog never shows stale values
     * from an earlier track.
     */
    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (mediametadata != null) {
            this$0.trackInfoArtist = mediametadata.artist;
            this$0.trackInfoAlbum = mediametadata.album;
            this$0.trackInfoYear = mediametadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since this path has no stream metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label tells this source apart from the error path in Audio39409ErrorRunnable.
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
