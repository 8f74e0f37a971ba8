/*
 * Connects one MediaLoader request to the outer activity and the item it was made for. onLoaded
 * passes both, with the stream metadata, to showTrackInfo. onError only records a URL in
 * lastInvalidPage.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39405ResultListener implements MediaLoader.LoadCallback
{
    final Audio39405 outer;
    final AudioItem item;

    Audio39405ResultListener(Audio39405 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String url, final int error) {
        // Only error codes -3 and -1 record the URL as the last invalid page; other errors are
        // ignored here.
        if (error == -3 || error == -1) {
            this.outer.lastInvalidPage = url;
        }
    }
}
