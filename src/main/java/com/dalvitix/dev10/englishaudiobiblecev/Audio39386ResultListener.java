package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39386ResultListener implements MetadataTask.ResultListener {
    final Audio39386 audio;
    final AudioItem item;

    Audio39386ResultListener(Audio39386 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        audio.handleMetadataResult(item, result);
    }

    @Override
    public final void onStatus(String msg, int status) {
        // Only statuses -3 and -1 update the message; all others are ignored.
        if (status == -3 ||
                status == -1)
            audio.statusMessage = msg;
    }
}
