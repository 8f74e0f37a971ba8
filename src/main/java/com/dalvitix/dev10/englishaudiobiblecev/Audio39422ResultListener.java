/*
 * Load callback for one AudioItem on an Audio39422 owner. Success forwards the item and stream
 * metadata to showTrackInfo. Failure with code -3 or -1 keeps the message in lastInvalidHtml and
 * shows nothing.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39422ResultListener implements MediaLoader.LoadCallback {
    final Audio39422 owner;
    final AudioItem audioItem;

    Audio39422ResultListener (Audio39422 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Called when results are ready.
     *
     * @param results The loaded result
     */
    @Override
    public final void onLoaded (StreamMetadata results) {
        // No null check is made here, so results reaches showTrackInfo exactly as given.
        owner.showTrackInfo(audioItem, results);
    }

    @Override
    public final void onError (String message, int responseCode) {
        // Only these two response codes record the message as the last invalid page; other errors
        // are ignored.
        if (responseCode == -3
                || responseCode == -1) {
            // Other codes leave lastInvalidHtml unchanged, so it keeps the last -3 or -1 message.
            owner.lastInvalidHtml = message;
        }
    }
}
