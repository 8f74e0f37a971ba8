/*
 * MediaLoader.LoadCallback for one AudioItem of an Audio39440. A successful load hands the
 * StreamMetadata and the captured item to showTrackInfo. A failure with code -3 or -1 keeps the
 * string argument in lastTrackInfoHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Callback for a metadata lookup on one AudioItem.
 */
final class Audio39440ResultListener implements MediaLoader.LoadCallback  {
    final Audio39440 audio;
    final AudioItem item;

    Audio39440ResultListener(final Audio39440 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // The captured item is passed, not one looked up on the owner.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String mp3LookupUrl, int whatCode) {
        // Only codes -3 and -1 store the lookup URL as the last track info HTML. All other codes
        // are ignored.
        switch (whatCode) {
            case -3:
            case -1: {
                this.audio.lastTrackInfoHtml = mp3LookupUrl;
                break;
            }
        }
    }
}
