/*
 * Load callback bound to one item. Success passes the item and the stream metadata to
 * Audio39427.showTrackInfo, and failure may store the path on the activity.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39427ResultListener implements MediaLoader.LoadCallback {
    final AudioItem item;
    final Audio39427 outer;

    Audio39427ResultListener(Audio39427 audio39427, AudioItem audioItem) {
        this.outer = audio39427;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata stream) {
        this.outer.showTrackInfo(this.item, stream);
    }

    /**
     * Only error codes -3 and -1 record the path; other codes are ignored.
     */
    @Override
    public final void onError(String path, int what) {
        // Remember the failing path for these error codes
        if (what == -3 || what == -1) {
            // Stores the path of the track that failed.
            this.outer.lastBadTrackUrl = path;
        }
    }
}
