package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoLoadCallback implements StreamMetadataLoader.LoadCallback {
    final AudioItem item;

    TrackInfoLoadCallback(Audio39423 audio, AudioItem audioItem) {
        super();
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Audio39423.access$2900(audio, item, metadata);
    }

    @Override
    public final void onError(String str, int code) {
        // The text is kept only for codes -3 and -1; other error codes are ignored.
        if (code == -3 || code == -1) {
            // Stores the text that came with the error on audio so it is available later.
            audio.lastBadHtml = str;
        }
    }

    final Audio39423 audio;
}
