/*
 * Receives the outcome of a stream metadata load for one item: a result goes to the owner's
 * showTrackInfo together with that item, and an error may leave its HTML on the owner.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39380ResultListener implements MediaLoader.LoadCallback {
    final Audio39380 owner;
    final AudioItem item;

    Audio39380ResultListener(final Audio39380 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -1 and -3 keep the returned HTML; every other error is ignored.
        switch (code) {
        default:
            return;
        case -1:
        case -3:
            this.owner.lastInvalidHtml = html;
        }
    }
}
