package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for one AudioItem; successful metadata is handed back to the activity for that
 * item.
 */
final class Audio39412ResultListener implements MediaLoader.LoadCallback
{
    final Audio39412 this$0;
    final AudioItem val$a;

    Audio39412ResultListener(Audio39412 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result)
    {
        this$0.showTrackInfo(val$a, result);
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 store the message; other errors are dropped with nothing
        // recorded.
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.loadErrorMessage = errorMessage;
        }
    }
}
