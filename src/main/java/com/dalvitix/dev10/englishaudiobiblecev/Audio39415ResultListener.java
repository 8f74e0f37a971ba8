/*
 * Carries the outcome of a stream lookup for one item back to Audio39415. A loaded result goes to
 * showTrackInfo together with that item, and some failures leave the returned text on the
 * activity.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39415ResultListener implements MediaLoader.LoadCallback {
    Audio39415ResultListener(Audio39415 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio39415 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // The loaded stream metadata for this item goes back to the activity.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {

        // Only codes -3 and -1 record the HTML; other error codes are dropped with no action.
        if(code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
