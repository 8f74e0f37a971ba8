/*
 * Fallback bound to one owner and track. When run, it ends the owner's info request by closing
 * dialog 3 and clearing trackInfoTask and pendingItem. It takes the title and description from the
 * track, blanks the other fields and opens dialog 2.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39417ErrorRunnable
	implements Runnable
{
	final Audio39417 owner;
	final AudioItem track;

	Audio39417ErrorRunnable(Audio39417 audio39417, AudioItem audioitem)
	{
		owner = audio39417;
		track = audioitem;
	}

	/**
	 * Fallback when the asset cannot be opened: shows only the title and description from the
	 * track itself.
	 */
	@Override
    public final void run()
    {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true ;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
