/*
 * Handles a metadata read that failed, for the Audio39414 activity. It clears infoTask and
 * pendingItem, keeps only the item's title and description, blanks the other fields, swaps dialog
 * 3 for dialog 2, and logs the asset-descriptor failure path.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Fallback when track metadata cannot be read: shows dialog 2 with only the item title and
 * description.
 */
final class Audio39414ErrorRunnable implements Runnable
{
	final Audio39414 owner;
	final AudioItem item;

	Audio39414ErrorRunnable(final Audio39414 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// The progress dialog is removed before the fields change, and dialog 2 opens last, once
		// all fields are set.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll offset 0 puts the description at its top for the new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logDetail("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
