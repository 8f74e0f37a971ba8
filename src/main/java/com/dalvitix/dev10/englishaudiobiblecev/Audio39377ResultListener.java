/*
 * MediaLoader callback for one AudioItem. A successful load hands the item and its StreamMetadata
 * to the owner's showTrackInfo, while errors only ever touch lastInvalidInfoUrl.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Reports track metadata once it has loaded; on an error it remembers which URL failed.
 */
final class Audio39377ResultListener implements MediaLoader.LoadCallback {
    final Audio39377 owner;
    final AudioItem item;

    Audio39377ResultListener(final Audio39377 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        // Passes the item captured at construction along with the metadata; this listener keeps no
        // other state.
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the URL as invalid; other error codes leave
        // lastInvalidInfoUrl unchanged.
        if (code == -3 || code == -1) {
            this.owner.lastInvalidInfoUrl = url;
        }
    }
}
