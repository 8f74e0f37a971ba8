/*
 * Receives the result of loading one audio item: on success it asks the owner to show that item's
 * track info, and on error it may record the failing URL.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class MediaLoadListener implements MediaLoader.LoadCallback {

    final Audio39385 owner;

    final AudioItem item;

    MediaLoadListener(final Audio39385 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata meta) {
        this.owner.showTrackInfo(this.item, meta);
    }

    @Override
    public final void onError(String errorStr, int code) {
        // Remember the failing source for these error codes.
        if (code == -3 || code == -1) {
            // Only codes -3 and -1 store errorStr; for any other code onError does nothing.
            this.owner.lastBadUrl = errorStr;
        }
    }
}
