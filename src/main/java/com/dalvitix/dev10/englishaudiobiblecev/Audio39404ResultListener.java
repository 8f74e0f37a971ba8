/*
 * Load callback that ties one MediaLoader request to its activity and item. A completed load calls
 * showTrackInfo with the item and the stream metadata. An error can store its message in the
 * activity's lastBadHtml field.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39404ResultListener implements MediaLoader.LoadCallback {
    final Audio39404 activity;
    final AudioItem item;

    Audio39404ResultListener(Audio39404 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata meta) {
        activity.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String errorMessage, int result) {
        // Only results -3 and -1 keep the error text. Other failures are ignored.
        if (result == -3 || result == -1) {
            activity.lastBadHtml = errorMessage;
        }
    }
}
