/*
 * Connects one MediaLoader request back to its owner and item. onLoaded hands the item and the
 * stream metadata to showTrackInfo. onError can store the URL in lastInvalidInfoUrl and closes no
 * dialog.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39407ResultListener implements MediaLoader.LoadCallback {
    final	Audio39407	owner;    final	AudioItem	item;

    Audio39407ResultListener(Audio39407 _pthis, AudioItem audioItem) {
        owner = _pthis;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        // Passes the loaded stream metadata and the captured item back to the activity.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only status codes -3 and -1 record the URL; any other status is ignored.
        if ((status == -3) || (status == -1)) {
            owner.lastInvalidInfoUrl = url;
        }
    }
}
