/*
 * Routes one MediaLoader result back to its owner and item. A completed load passes the item and
 * the stream metadata to showTrackInfo. An error can store the text in lastInvalidHtml and closes
 * no dialog.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39411ResultListener implements MediaLoader.LoadCallback {
    final Audio39411 owner;

    final AudioItem item;

    Audio39411ResultListener(Audio39411 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            // Only the error codes -3 and -1 record the page as invalid; other errors are ignored.
            owner.lastInvalidHtml = s;
        }
    }
}
