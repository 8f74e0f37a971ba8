/*
 * Holds the owner and the item so an asynchronous MediaLoader result reaches the right track.
 * onLoaded passes both to owner.showTrackInfo. onError writes one owner field and calls nothing
 * else, so it closes no dialog.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for a single item that forwards metadata to the owner or records error text.
 */
final class Audio39402ResultListener implements com.dalvitix.dev10.englishaudiobiblecev.MediaLoader.LoadCallback
{
    final Audio39402 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(StreamMetadata streamMetadata)
    {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the codes -3 and -1 store the message as the invalid track info text; other codes
        // are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastInvalidTrackInfoHtml = s;
        }
    }

    Audio39402ResultListener(Audio39402 Audio39402, AudioItem audioItem)
    {
        owner = Audio39402;
        item = audioItem;
    }
}
