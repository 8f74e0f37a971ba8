/*
 * Routes a loader's outcome for one track to the owner: onLoaded passes the stream metadata with
 * that track to showTrackInfo, and onError keeps the returned HTML for two status codes only.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39417ResultListener implements MediaLoader.LoadCallback
{
	/**
	 * The track the info request was made for, held so the result is shown against it.
	 */
	final AudioItem track;

	@Override
    public final void onLoaded(StreamMetadata md)
    {
        owner.showTrackInfo(track, md);
    }

	@Override
    public final void onError(String infoHtml, int status)
    {
        // Only status codes -3 and -1 keep the returned HTML; other errors discard it.
        if (status == -3 || status == -1)
        {
            owner.lastBadInfoHtml = infoHtml;
        }
    }

	Audio39417ResultListener(Audio39417 audio39417, AudioItem audioitem)
    {
        this.owner = audio39417;
        track = audioitem;
    }
	
	final Audio39417 owner;
}
