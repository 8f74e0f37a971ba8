/*
 * Made per request, so each result comes back matched to the item it was made for, without the
 * owner tracking which request finished. A loaded result goes to onTrackInfoLoaded, and an error
 * text is kept only for two codes.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39390ResultListener implements MediaLoader.LoadCallback {
    final Audio39390 audio;
    final AudioItem item;
    
    Audio39390ResultListener(Audio39390 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Forwards the result to the activity along with the item this listener was made for.
     */
    @Override public final void onLoaded(StreamMetadata result) {
        this.audio.onTrackInfoLoaded(this.item, result);
    }

    @Override public final void onError(String error, int statusCode) {
        // Only codes -3 and -1 record the URL; other error codes are ignored here.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastBadInfoUrl = error;
        }
    }
}
