/*
 * Adapts a MediaLoader load callback to the activity. A success calls owner.showTrackInfo with the
 * item this listener was built for. An error may leave its message in owner.loadErrorMessage.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for one AudioItem; successful metadata is handed back to the activity for that
 * item.
 */
final class Audio39412ResultListener implements MediaLoader.LoadCallback
{
    final Audio39412 owner;
    final AudioItem item;

    Audio39412ResultListener(Audio39412 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result)
    {
        // The result is passed on as received, with no null check made here.
        owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 store the message; other errors are dropped with nothing
        // recorded.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.loadErrorMessage = errorMessage;
        }
    }
}
