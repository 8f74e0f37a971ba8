/*
 * A MediaLoader.LoadCallback tied to one owner and AudioItem: on success it passes the metadata to
 * the owner's showTrackInfo, and error types -3 and -1 record the URL in the owner's lastBadUrl,
 * while other types are ignored.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackInfoDownloadListener implements MediaLoader.LoadCallback {
    final Audio39384 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio39384 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        // Success
        owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(final String url, int type) {
        if (type == -3
        || type == -1) {
            owner.lastBadUrl = url;
        }
    }
}
