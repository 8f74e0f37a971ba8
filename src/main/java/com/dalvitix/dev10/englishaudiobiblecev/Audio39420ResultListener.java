/*
 * Load callback for one AudioItem. A successful load hands the item and its stream metadata to the
 * owner's showTrackInfo, while a failure shows nothing and at most stores the error text in
 * streamError.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39420ResultListener implements MediaLoader.LoadCallback {
    final Audio39420 owner;
    final AudioItem item;

    Audio39420ResultListener(Audio39420 audio39420, AudioItem audioitem) {
        this.owner = audio39420;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String err, int layerNum) {
        // Only layer codes -3 and -1 record the message; other layers' errors are ignored here.
        if(layerNum == -3 || layerNum == -1) {
            // A later error with another code leaves streamError unchanged, so it keeps the last
            // -3 or -1 message.
            owner.streamError = err;
        }
    }
}
