/*
 * Load callback for one item: on success it hands the item and loaded metadata to the activity's
 * showTrackInfo. On error it only records the message as the last invalid source when the code is
 * -3 or -1, and ignores other codes.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class TrackLoadListener implements MediaLoader.LoadCallback {

    final Audio39408 activity;

    final AudioItem item;

    TrackLoadListener(Audio39408 activity, AudioItem item) {

        this.activity = activity;

        this.item = item;

    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {

        activity.showTrackInfo(item, metadata);

    }

    @Override
    public final void onError(String message, int code) {

        if (code == -3 || code == -1) {

            activity.lastInvalidSource = message;

        }

    }

}
