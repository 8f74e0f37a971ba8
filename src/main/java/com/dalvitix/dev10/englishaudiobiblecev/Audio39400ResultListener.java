/*
 * Passes the result of one item's stream-metadata lookup to Audio39400. Loaded metadata opens
 * track info for that item, and some failures record the failing page.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39400ResultListener implements MediaLoader.LoadCallback {
    final Audio39400 owner;
    final AudioItem item;

    Audio39400ResultListener(Audio39400 audio39400, AudioItem audioitem) {
        owner = audio39400;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the page; all other errors are ignored.
        if (i == -3 || i == -1) {
            owner.lastInvalidHtml = s;
        }
    }
}
