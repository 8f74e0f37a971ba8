package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39417ErrorRunnable
	implements Runnable
{
	final Audio39417 this$0;
	final AudioItem track;

	Audio39417ErrorRunnable(Audio39417 audio39417, AudioItem audioitem)
	{
		this$0 = audio39417;
		track = audioitem;
	}

	/**
	 * Fallback when the asset cannot be opened: shows only the title and description from the
	 * track itself.
	 */
	@Override
    public final void run()
    {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true ;
		this$0.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
