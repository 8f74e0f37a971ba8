/*
 * Pairs one owner with the item whose stream data was requested, so a loaded result is shown for
 * that exact item. On error the text is stored in the owner's lastInvalidHtml, but only for codes
 * -3 and -1.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for an item's stream metadata; results are passed on to the activity.
 */
final class Audio39389ResultListener implements MediaLoader.LoadCallback {
    final Audio39389 owner;
    final AudioItem item;

    Audio39389ResultListener(Audio39389 audio39389, AudioItem audioItem) {
        this.owner = audio39389;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String m, int e) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other errors are ignored
        // here.
        if (e == -3 || e == -1) {
            this.owner.lastInvalidHtml = m;
        }
    }
}
