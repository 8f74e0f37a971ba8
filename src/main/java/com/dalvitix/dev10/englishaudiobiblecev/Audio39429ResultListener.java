/*
 * Binds one item to a media load so the result can be matched to it. onLoaded passes both to
 * showTrackInfo, and onError may record the URL in lastBadUrl.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Callback for loading media of one item. On success it hands the metadata back to the activity.
 */
final class Audio39429ResultListener implements MediaLoader.LoadCallback {
    final Audio39429 activity;
    final AudioItem item;

    Audio39429ResultListener(Audio39429 audio39429, AudioItem audioitem) {
        activity = audio39429;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Error codes -3 and -1 record the URL as bad; other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadUrl = s;
        }
    }
}
