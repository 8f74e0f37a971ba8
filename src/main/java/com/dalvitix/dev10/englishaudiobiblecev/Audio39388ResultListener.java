/*
 * Load callback tied to one owner and the item whose stream data was requested. A successful load
 * hands the result and that exact item to the owner's showTrackInfo. An error only records the
 * returned text, and only for two codes.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39388ResultListener implements MediaLoader.LoadCallback {
    final Audio39388 owner;
    final AudioItem item;

    Audio39388ResultListener(final Audio39388 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // The returned text is kept only for error codes -3 and -1; other errors are ignored.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
