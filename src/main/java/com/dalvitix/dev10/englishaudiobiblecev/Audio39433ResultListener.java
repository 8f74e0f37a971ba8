/*
 * Receives the result of a MediaLoader load for one AudioItem on behalf of an Audio39433. A
 * successful load hands the StreamMetadata and the captured item to showTrackInfo. A failure may
 * record its string argument on the owner.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39433ResultListener implements com.dalvitix.dev10.englishaudiobiblecev.MediaLoader.LoadCallback
{
    /**
     * Both references are fixed at construction, so each callback answers only for the item it was
     * created with.
     */
    final com.dalvitix.dev10.englishaudiobiblecev.Audio39433 audio;
    final com.dalvitix.dev10.englishaudiobiblecev.AudioItem item;

    Audio39433ResultListener(com.dalvitix.dev10.englishaudiobiblecev.Audio39433 p1, com.dalvitix.dev10.englishaudiobiblecev.AudioItem p2)
    {
        this.audio = p1;
        this.item = p2;
        return;
    }

    @Override
    public final void onLoaded(com.dalvitix.dev10.englishaudiobiblecev.StreamMetadata p3)
    {
        this.audio.showTrackInfo(this.item, p3);
        return;
    }

    @Override
    public final void onError(String p3, int p4)
    {
        // Only error codes -3 and -1 store the text passed in as lastBadHtml; other codes are
        // ignored.
        if ((p4 == -3) || (p4 == -1)) {
            this.audio.lastBadHtml = p3;
        }
        return;
    }
}
