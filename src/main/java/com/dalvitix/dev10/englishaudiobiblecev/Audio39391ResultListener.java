/*
 * Callback for a stream-statistics load on one AudioItem. A successful load is passed to the outer
 * Audio39391's showTrackInfo together with the item. An error can store the failing path in
 * lastBadInfoUrl, and it never opens a dialog.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39391ResultListener implements MediaLoader.LoadCallback {
    final Audio39391 outer;
    final AudioItem item;

    Audio39391ResultListener(Audio39391 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata meta) {
        outer.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String path, int error) {
        // Only these two error codes record the path. Any other error leaves lastBadInfoUrl
        // unchanged.
        if (error == -3 || error == -1) {
            outer.lastBadInfoUrl = path;
        }
    }
}
