/*
 * Load callback for one Audio39430 item. onLoaded hands the item and its stream metadata to
 * showTrackInfo, and onError may store the message in lastBadPage.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39430ResultListener implements MediaLoader.LoadCallback {
	Audio39430ResultListener(Audio39430 owner, AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 record the page as bad; other load errors are ignored.
		if ((code == -3) || (code == -1))
			owner.lastBadPage = message;
	}

	final AudioItem item;
	final Audio39430 owner;
}
