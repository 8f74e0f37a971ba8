/*
 * Relays the result of a MediaLoader load for one item back to the owner: success passes the
 * stream metadata to showTrackInfo, and failure may record the failing URL.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39396ResultListener implements MediaLoader.LoadCallback {

    final Audio39396 owner;

    final AudioItem item;
    
    Audio39396ResultListener(Audio39396 audio, AudioItem item) {

        owner = audio;

        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {

        // The captured item is passed to the owner along with the metadata.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {

        // Only error codes -3 and -1 record the URL; every other error is ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        } else {
            // Remembers which URL returned invalid info.
            owner.lastInvalidInfoUrl = url;
            return;
        }
    }
}
