/*
 * Routes a MediaLoader result for one item back to the Audio39413 activity. A success calls
 * showTrackInfo with that item, and some failures leave their message on the activity.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Receives the stream metadata result for one item and passes it to the activity.
 */
final class Audio39413ResultListener implements MediaLoader.LoadCallback
{
    final Audio39413 activity;
    final AudioItem item;

    Audio39413ResultListener(Audio39413 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result)
    {
        // The result is forwarded unchecked, null included.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorId)
    {
        // Only error ids -3 and -1 keep the message as lastBadHtml. Other errors are ignored.
        if(errorId == -3 || errorId == -1)
            activity.lastBadHtml = message;
    }
}
