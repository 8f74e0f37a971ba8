/*
 * The item is bound at construction, so onLoaded can pass it with its stream metadata to
 * showTrackInfo. onError may keep the message in lastBadHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for an item's stream metadata; results are forwarded to the outer activity.
 */
final class Audio39431ResultListener implements MediaLoader.LoadCallback {
    final Audio39431 outer;
    final AudioItem item;

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message as the last bad HTML; other errors are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }
    }

    Audio39431ResultListener(Audio39431 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
