/*
 * Passes a successful stream-metadata result to showTrackInfo for the item.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39386ResultListener implements MediaLoader.LoadCallback {
    final Audio39386 audio;
    final AudioItem item;

    Audio39386ResultListener(Audio39386 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String msg, int status) {
        // Only statuses -3 and -1 record the message; every other error is ignored.
        if (status == -3 ||
                status == -1)
            audio.lastInvalidHtml = msg;
    }
}
